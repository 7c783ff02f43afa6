/*
 * Turns key presses on the main window into panel and window actions, but only while
 * app.windowLocked is false. Digits from the main row or the keypad toggle single panels, and Ctrl
 * and Alt combinations close the program, switch every panel at once or change the window mode.
 * Modifier state is read from app.keys, so the Ctrl or Alt press must already be recorded when C
 * or Enter arrives.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.stage.Stage

internal class ShortcutKeyHandler internal constructor(private val app: BaseApp, private val primaryStage: Stage, private val primaryScreenBounds: Rectangle2D) : EventHandler<KeyEvent> {
    override fun handle(it: KeyEvent) {
        if (!app.windowLocked) {  // ウィンドウロック状態の場合は全キーを無視
            when (it.code) {
                // For digits 1 to 8, each toggle flips the node's visibility and copies the new
                // value into ms.viewStats, so the two always agree. For example, a hidden timing
                // panel becomes visible and timingVisible becomes true.
                KeyCode.DIGIT1, KeyCode.NUMPAD1 -> {
                    app.controller.timing.isVisible = !app.controller.timing.isVisible
                    app.ms.viewStats.timingVisible = app.controller.timing.isVisible
                }
                KeyCode.DIGIT2, KeyCode.NUMPAD2 -> {
                    app.controller.tpos.isVisible = !app.controller.tpos.isVisible
                    app.ms.viewStats.tposVisible = app.controller.tpos.isVisible
                }
                KeyCode.DIGIT3, KeyCode.NUMPAD3 -> {
                    app.controller.multiInfo.isVisible = !app.controller.multiInfo.isVisible
                    app.ms.viewStats.multiInfoVisible = app.controller.multiInfo.isVisible
                }
                KeyCode.DIGIT4, KeyCode.NUMPAD4 -> {
                    app.controller.fuel.isVisible = !app.controller.fuel.isVisible
                    app.ms.viewStats.fuelVisible = app.controller.fuel.isVisible
                }
                KeyCode.DIGIT5, KeyCode.NUMPAD5 -> {
                    app.controller.fastests.isVisible = !app.controller.fastests.isVisible
                    app.ms.viewStats.fastestsVisible = app.controller.fastests.isVisible
                }
                KeyCode.DIGIT6, KeyCode.NUMPAD6 -> {
                    app.controller.laptimes.isVisible = !app.controller.laptimes.isVisible
                    app.ms.viewStats.lapTimesVisible = app.controller.laptimes.isVisible
                }
                KeyCode.DIGIT7, KeyCode.NUMPAD7 -> {
                    app.controller.driverData.isVisible = !app.controller.driverData.isVisible
                    app.ms.viewStats.driverDataVisible = app.controller.driverData.isVisible
                }
                KeyCode.DIGIT8, KeyCode.NUMPAD8 -> {
                    app.controller.compareCsv.isVisible = !app.controller.compareCsv.isVisible
                    app.ms.viewStats.compareCsvVisible = app.controller.compareCsv.isVisible
                }
                // Keys 9 and 0 only flip the message and control panels on screen; no viewStats
                // field is written for them.
                KeyCode.DIGIT9, KeyCode.NUMPAD9 -> app.controller.message.isVisible = !app.controller.message.isVisible
                KeyCode.DIGIT0, KeyCode.NUMPAD0 -> app.controller.controls.isVisible = !app.controller.controls.isVisible
                // Ctrl+C sets doClose before pressing the close button, which also ends
                // ViewUpdateLoop's loop, then shows closeMsg. C without Ctrl does nothing.
                KeyCode.C -> if (app.keys.keyCtrl) {
                    app.doClose = true
                    app.btnPressed(app.controller.btnClose)
                    app.controller.setMessage(app.closeMsg)
                }
                // Ctrl+Alt is tested before Alt alone, so with both held only the panel switch
                // runs. Enter without Alt does nothing.
                KeyCode.ENTER -> if (app.keys.keyAlt && app.keys.keyCtrl) {
                    // パネル表示非表示切替え
                    val visible = !app.controller.timing.isVisible
                    // One shared value follows the timing panel: if timing is shown, all ten
                    // panels are hidden, otherwise all ten are shown, whatever each was before.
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

                    // Only the eight panels that have a digit toggle with a viewStats field are
                    // recorded here.
                    app.ms.viewStats.timingVisible = visible
                    app.ms.viewStats.tposVisible = visible
                    app.ms.viewStats.multiInfoVisible = visible
                    app.ms.viewStats.fuelVisible = visible
                    app.ms.viewStats.fastestsVisible = visible
                    app.ms.viewStats.lapTimesVisible = visible
                    app.ms.viewStats.driverDataVisible = visible
                    app.ms.viewStats.compareCsvVisible = visible
                } else if (app.keys.keyAlt) {
                    // Altキーを押しながらEnterが押された場合はウィンドウ調整
                    app.changeWindowMode(primaryStage, app.controller, primaryScreenBounds)
                }
                KeyCode.ESCAPE -> if (!app.windowLocked) {
                    // Escape minimises the main stage.
                    primaryStage.isIconified = true
                }
                else -> {
                }
            }
            // Focus returns to the root after every key handled while unlocked, including keys
            // that match no case.
            app.root.requestFocus()
        }
    }
}
