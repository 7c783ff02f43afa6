package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for dragging mouse event. Move messageWin to specified <code>e</code>。
 */
internal class MessageDragHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // Runs for each drag event between the press (set) and the release (reset).
        app.messageWin.move(e, app.controller.canvas, app.keys)
    }
}
