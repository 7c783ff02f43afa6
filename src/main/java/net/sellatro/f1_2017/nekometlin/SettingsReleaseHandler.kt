/*
 * Ends a drag of the settings panel with a last move against the canvas and held modifiers, then a
 * reset, then clears onSubWindow.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class SettingsReleaseHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.settingsWin.move(it, this.app.controller.canvas, this.app.keys)
        this.app.settingsWin.reset(it, this.app.keys)
        this.app.onSubWindow = false
    }
}
