/*
 * Moves the timing panel on each drag event, using the canvas and the held modifier keys.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class TimingDragHandler internal constructor(private val app: BaseApp) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.timingWin.move(it, app.controller.canvas, app.keys)

    }
}
