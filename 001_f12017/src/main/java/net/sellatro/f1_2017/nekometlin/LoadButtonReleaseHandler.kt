/*
 * Restores the load button on release. With Alt held it calls loadData and then keyAltRelease;
 * otherwise it calls loadCsv. Both calls get the main stage and controller.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class LoadButtonReleaseHandler<T : Event>(
        private val app: BaseApp,
        private val primaryStage: Stage
) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.btnReleased(app.controller.btnLoad)
        if (app.keys.keyAlt) app.loadData(primaryStage, app.controller).also { app.keyAltRelease() }
        else app.loadCsv(primaryStage, app.controller)
    }
}
