package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for dragging mouse event. Move controlsWin to specified<code>event</code>。
 */
internal class ControlsDragHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // Passes the canvas and key state on every drag event.
        app.controlsWin.move(e, app.controller.canvas, app.keys)
    }
}
