/*
 * Moves, resizes or fades the main stage while the primary button drags on the canvas. Every
 * change is measured from the anchors that CanvasPressHandler stored in app. Nothing happens while
 * app.windowLocked is set.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

import net.sellatro.f1_2017.nekometlin.view.WindowProperties

internal class CanvasDragHandler<T>(
        private val app: BaseApp,
        private val primaryStage: Stage
) : EventHandler<MouseEvent> where T : Event {
    override fun handle(it: MouseEvent) {
        if (it.isPrimaryButtonDown && ! app.windowLocked) {
            if (app.keys.keyShift) {
                // With Shift held, the size grows by the pointer's screen offset from the press
                // point. For example, pressed at screen x 500 with width 800, pointer now at 550
                // gives width 850.
                primaryStage.width = app.tmpWidth + it.screenX - app.tmpXW
                primaryStage.height = app.tmpHeight + it.screenY - app.tmpYW
            } else if (app.keys.keyCtrl) {
                var v = primaryStage.opacity
                // With Ctrl held, the horizontal travel since the last event is divided by
                // sensitivity and added to the opacity. The anchor moves forward on each event, so
                // the change builds up step by step, clamped to opacityMin..opacityMax.
                v = app.tmpOpacity + (it.screenX - app.tmpXW) / WindowProperties.sensitivity
                if (v > WindowProperties.opacityMax) v = WindowProperties.opacityMax
                if (v < WindowProperties.opacityMin) v = WindowProperties.opacityMin
                app.tmpXW = it.screenX
                app.tmpOpacity = v
                primaryStage.opacity = v
            } else {
                // Otherwise the stage follows the pointer and keeps the grab point at the same
                // place inside the scene.
                primaryStage.x = it.screenX - app.tmpX
                primaryStage.y = it.screenY - app.tmpY
            }
        }
    }
}
