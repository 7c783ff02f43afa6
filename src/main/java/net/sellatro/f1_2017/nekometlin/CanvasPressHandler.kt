/*
 * Records which buttons are down and, on a primary press, the anchors that CanvasDragHandler
 * measures from: cursor positions, stage size and opacity.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class CanvasPressHandler internal constructor(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.primary = it.isPrimaryButtonDown
        app.secondary = it.isSecondaryButtonDown
        // ドラッグ移動のために座標を各種記憶
        if (app.primary) {
            // Scene coordinates give the cursor's offset inside the window and are used when
            // moving; screen coordinates are used when resizing and fading.
            app.tmpX = it.sceneX
            app.tmpY = it.sceneY
            app.tmpXW = it.screenX
            app.tmpYW = it.screenY
            app.tmpWidth = primaryStage.width
            app.tmpHeight = primaryStage.height
            app.tmpOpacity = primaryStage.opacity
        }
    }
}
