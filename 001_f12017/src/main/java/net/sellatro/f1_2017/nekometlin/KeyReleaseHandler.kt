/*
 * Clears Shift and Ctrl in app.keys when they are released and passes Alt releases to
 * keyAltRelease. It also finishes the Ctrl+C close that ShortcutKeyHandler starts by setting
 * doClose and drawing the close button pressed. All of this is skipped while windowLocked is set.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode.*
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

internal class KeyReleaseHandler<T>(
        private val app: BaseApp,
        private val primaryStage: Stage
) : EventHandler<KeyEvent> where T: Event {
    override fun handle(it: KeyEvent) {
        if (! app.windowLocked) {
            when (it.code) {
                SHIFT -> app.keys.keyShift = false
                CONTROL -> app.keys.keyCtrl = false
                ALT, ALT_GRAPH -> app.keyAltRelease()
                C -> {
                    if (app.doClose) {
                        app.btnReleased(app.controller.btnClose)
                        app.close(primaryStage, app.controller)
                    }
                }
            }
        }
    }
}
