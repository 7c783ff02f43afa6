/*
 * When a canvas press ends, clamps the stage size, resets the main window if Alt was held with the
 * primary button, and then records the button state.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class CanvasReleaseHandler internal constructor(private val app: BaseApp, private val primaryStage: Stage, private val primaryScreenBounds: Rectangle2D) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        // ウィンドウ座標の帳尻合わせ
        if (primaryStage.width < 100) {
            // Each dimension is kept between 100 and the screen bounds; for example, a width of 60
            // becomes 100, and a width larger than the screen shrinks to the screen width.
            primaryStage.width = 100.0
        }
        if (primaryStage.width > primaryScreenBounds.width) {
            primaryStage.width = primaryScreenBounds.width
        }
        if (primaryStage.height < 100) {
            primaryStage.height = 100.0
        }
        if (primaryStage.height > primaryScreenBounds.height) {
            primaryStage.height = primaryScreenBounds.height
        }
        // 左ボタンクリック中にAlt押されたらウィンドウリセット
        if (app.primary && app.keys.keyAlt) {
            app.resetMainWindow(primaryStage, app.controller, primaryScreenBounds)
        }
        // The button flags are updated only after the Alt check, so that check still sees the
        // primary flag that was set at press.
        app.primary = it.isPrimaryButtonDown
        app.secondary = it.isSecondaryButtonDown
    }
}
