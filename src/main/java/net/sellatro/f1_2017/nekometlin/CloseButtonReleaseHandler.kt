/*
 * On release, shows the close button as released; the app closes only while the settings panel is
 * hidden, and otherwise a message says that setting is not completed.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

class CloseButtonReleaseHandler(private val app: BaseApp, private val primaryStage: Stage): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.btnReleased(this.app.controller.btnClose)
        if (!this.app.controller.settings.isVisible) {
            this.app.close(this.primaryStage, this.app.controller)
        } else {
            this.app.controller.setMessage("Setting is not completed")
        }
    }
}
