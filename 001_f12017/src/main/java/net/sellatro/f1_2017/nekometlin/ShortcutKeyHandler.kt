/*
 * Main-window keyboard shortcuts, all ignored while windowLocked is set. Digit or numpad keys 1 to
 * 0 each toggle one panel, and Ctrl+C arms a close that KeyReleaseHandler finishes on key-up.
 * Ctrl+Alt+Enter shows or hides every panel together, Alt+Enter changes the window mode and Escape
 * minimises the stage. Modifier state comes from app.keys, which this handler only reads.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.KeyCode.*
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

internal class ShortcutKeyHandler<T>(
        private val app: BaseApp,
        private val primaryStage: Stage,
        private val primaryScreenBounds: Rectangle2D
) : EventHandler<KeyEvent> where T : Event {
    override fun handle(it: KeyEvent) {
        if (! app.windowLocked) {
            when (it.code) {
                DIGIT1, NUMPAD1 -> {
                    // Each toggle also copies the new visibility into ms.viewStats, so the stored
                    // view state matches the screen. Keys 9 and 0 change only the panel.
                    app.controller.timing.isVisible = !app.controller.timing.isVisible
                    app.ms.viewStats.timingVisible = app.controller.timing.isVisible
                }
                DIGIT2, NUMPAD2 -> {
                    app.controller.tpos.isVisible = !app.controller.tpos.isVisible
                    app.ms.viewStats.tposVisible = app.controller.tpos.isVisible
                }
                DIGIT3, NUMPAD3 -> {
                    app.controller.multiInfo.isVisible = !app.controller.multiInfo.isVisible
                    app.ms.viewStats.multiInfoVisible = app.controller.multiInfo.isVisible
                }
                DIGIT4, NUMPAD4 -> {
                    app.controller.fuel.isVisible = !app.controller.fuel.isVisible
                    app.ms.viewStats.fuelVisible = app.controller.fuel.isVisible
                }
                DIGIT5, NUMPAD5 -> {
                    app.controller.fastests.isVisible = !app.controller.fastests.isVisible
                    app.ms.viewStats.fastestsVisible = app.controller.fastests.isVisible
                }
                DIGIT6, NUMPAD6 -> {
                    app.controller.laptimes.isVisible = !app.controller.laptimes.isVisible
                    app.ms.viewStats.lapTimesVisible = app.controller.laptimes.isVisible
                }
                DIGIT7, NUMPAD7 -> {
                    app.controller.driverData.isVisible = !app.controller.driverData.isVisible
                    app.ms.viewStats.driverDataVisible = app.controller.driverData.isVisible
                }
                DIGIT8, NUMPAD8 -> {
                    app.controller.compareCsv.isVisible = !app.controller.compareCsv.isVisible
                    app.ms.viewStats.compareCsvVisible = app.controller.compareCsv.isVisible
                }
                DIGIT9, NUMPAD9 -> {
                    // The message panel's new visibility is not written to viewStats.
                    app.controller.message.isVisible = !app.controller.message.isVisible
                }
                DIGIT0, NUMPAD0 -> {
                    app.controller.controls.isVisible = !app.controller.controls.isVisible
                }
                // Ctrl+C only arms the close: doClose is set, the close button is drawn pressed
                // and the close message shown. KeyReleaseHandler closes the app when C is
                // released.
                C -> {
                    if (app.keys.keyCtrl) {
                        app.doClose = true
                        app.btnPressed(app.controller.btnClose)
                        app.controller.setMessage(app.closeMsg)
                    }
                }
                ENTER -> {
                    if (app.keys.keyAlt && app.keys.keyCtrl) {
                        // The new state is the inverse of the timing panel alone, so every panel
                        // ends up opposite to timing. For example, timing hidden and fuel shown
                        // makes both visible.
                        val visible = ! app.controller.timing.isVisible
                        app.controller.timing.isVisible = visible
                        app.controller.tpos.isVisible = visible
                        app.controller.multiInfo.isVisible = visible
                        app.controller.fuel.isVisible = visible
                        app.controller.fastests.isVisible = visible
                        app.controller.laptimes.isVisible = visible
                        app.controller.driverData.isVisible = visible
                        app.controller.compareCsv.isVisible = visible
                        app.controller.message.isVisible = visible
                        app.controller.controls.isVisible = visible

                        // Message and controls panels are switched above, but no viewStats entry
                        // is written for them.
                        app.ms.viewStats.timingVisible = visible
                        app.ms.viewStats.tposVisible = visible
                        app.ms.viewStats.multiInfoVisible = visible
                        app.ms.viewStats.fuelVisible = visible
                        app.ms.viewStats.fastestsVisible = visible
                        app.ms.viewStats.lapTimesVisible = visible
                        app.ms.viewStats.driverDataVisible = visible
                        app.ms.viewStats.compareCsvVisible = visible
                    } else if (app.keys.keyAlt) {
                        // Alt alone with Enter changes the window mode; Enter with no Alt does
                        // nothing.
                        app.changeWindowMode(primaryStage, app.controller, primaryScreenBounds)
                    }
                }
                ESCAPE -> {
                    if (! app.windowLocked) {
                        primaryStage.isIconified = true
                    }
                }
            }
            // Focus goes back to the root after any key, unhandled ones included, so the root
            // stays the focus owner for the next key event.
            app.root.requestFocus()
        }
    }
}
