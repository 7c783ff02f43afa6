/*
 * Routes key presses on the settings panel to BaseApp: Enter saves the settings and Escape cancels
 * them, both for the primary stage.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

class SettingsKeyHandler(private val app: BaseApp, private val primaryStage: Stage): EventHandler<KeyEvent> {
    override fun handle(it: KeyEvent) {
        when(it.code) {
            KeyCode.ENTER -> {
                // Enter is not consumed, so it keeps travelling along the JavaFX event route after
                // the save.
                this.app.saveSettings(this.primaryStage)
            }
            KeyCode.ESCAPE -> {
                this.app.cancelSettings(this.primaryStage)
                it.consume()    // the panel's Esc: the main window's Esc must not iconify
            }
            else -> {}
        }
    }
}
