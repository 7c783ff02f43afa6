/*
 * On release, locks the window, shows the setting button as released and makes the settings panel
 * visible, which stops the close button from closing the app.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class SettingButtonReleaseHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.windowLocked = true
        this.app.btnReleased(this.app.controller.btnSetting)
        this.app.controller.settings.isVisible = true
    }
}
