package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for losing the pressed mouse event. Stop messageWin moving to specified<code>e</code>。
 */
internal class MessageReleaseHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // The release event gets a final move first, then reset; onSubWindow is cleared only after
        // both.
        app.messageWin.move(e, app.controller.canvas, app.keys)
        app.messageWin.reset(e, app.keys)
        app.onSubWindow = false
    }
}
