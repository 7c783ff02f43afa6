/*
 * Keyboard counterpart of SettingsSaveHandler and SettingsCancelHandler. It calls the same
 * app.saveSettings and app.cancelSettings with the main stage, and ignores every other key code.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

// On Enter save settings, on Escape cancel it
internal class SettingsKeyHandler<T : Event>(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<KeyEvent> {
    override fun handle(it: KeyEvent) {
        when (it.code) {
            KeyCode.ENTER -> {
                app.saveSettings(primaryStage)
            }
            KeyCode.ESCAPE -> {
                app.cancelSettings(primaryStage)
            }
            else -> {
            }
        }
    }
}
