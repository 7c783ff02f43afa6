/*
 * On cancel, hands the stage to app.cancelSettings and then gives keyboard focus back to app.root.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.stage.Stage

internal class SettingsCancelHandler internal constructor(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<ActionEvent> {
    override fun handle(it: ActionEvent) {
        app.cancelSettings(primaryStage)
        app.root.requestFocus()
    }
}
