/*
 * On release, shows the reset button as released; with Alt held it calls resetAllWindows with the
 * stage, the controller and the screen bounds, and without Alt it calls stopReplay.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

class ResetButtonReleaseHandler(private val app: BaseApp, private val primaryStage: Stage, private val primaryScreenBounds: Rectangle2D): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.btnReleased(this.app.controller.btnReset)
        if (this.app.keys.keyAlt) {
            this.app.resetAllWindows(this.primaryStage, this.app.controller, this.primaryScreenBounds)
        } else {
            this.app.stopReplay()
        }
    }
}
