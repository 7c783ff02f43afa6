/*
 * Restores the close button on release. The app closes only when the settings panel is hidden;
 * otherwise the user is told settings are still open.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class CloseButtonReleaseHandler<T : Event>(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.run {
            btnReleased(controller.btnClose)
            if (!controller.settings.isVisible) close(primaryStage, controller)
            else controller.setMessage("Setting is not completed")
        }
    }
}
