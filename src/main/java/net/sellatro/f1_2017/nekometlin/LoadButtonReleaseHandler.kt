/*
 * On release, shows the load button as released; with Alt held it calls loadData and then
 * keyAltRelease, and otherwise it calls loadCsv; both calls receive the stage and the controller.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

class LoadButtonReleaseHandler(private val app: BaseApp, private val primaryStage: Stage): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.btnReleased(this.app.controller.btnLoad)
        if (this.app.keys.keyAlt) {
            this.app.loadData(this.primaryStage, this.app.controller)
            this.app.keyAltRelease()
        } else {
            this.app.loadCsv(this.primaryStage, this.app.controller)
        }
    }
}
