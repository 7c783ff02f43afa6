/*
 * Restores the reset button on release. With Alt held, every window is reset within the primary
 * screen bounds; otherwise the replay is stopped through app.stopReplay.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class ResetButtonReleaseHandler<T : Event>(private val app: BaseApp, private val primaryStage: Stage, private val primaryScreenBounds: Rectangle2D) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.btnReleased(app.controller.btnReset)
        if (app.keys.keyAlt) app.resetAllWindows(primaryStage, app.controller, primaryScreenBounds)
        else app.stopReplay()
    }
}
