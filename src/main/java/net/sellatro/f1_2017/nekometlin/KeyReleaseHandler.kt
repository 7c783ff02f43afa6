/*
 * Clears the shared modifier flags as their keys are released, and closes the app on a C release
 * when app.doClose is set.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

internal class KeyReleaseHandler internal constructor(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<KeyEvent> {
    override fun handle(it: KeyEvent) {
        // When the window is locked only C is skipped, so Shift, Ctrl and Alt are still cleared.
        if (!app.windowLocked || it.code != KeyCode.C) {  // ウィンドウロック状態の場合は全キーを無視 (modifiers are let go even then)
            when (it.code) {
                KeyCode.SHIFT -> app.keys.keyShift = false
                KeyCode.CONTROL -> app.keys.keyCtrl = false
                KeyCode.ALT, KeyCode.ALT_GRAPH -> app.keyAltRelease()
                // A C release without doClose does nothing.
                KeyCode.C -> if (app.doClose) {
                    app.btnReleased(app.controller.btnClose)
                    app.close(primaryStage, app.controller)
                }
                else -> {
                }
            }
        }
    }
}
