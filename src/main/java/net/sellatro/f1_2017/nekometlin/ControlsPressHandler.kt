package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for pressing mouse event. Put the specified<code>WindowProperties</code>
 * controlsWin to <code>event</code>。
 */
internal class ControlsPressHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // Set before set(e) so the sub-window drag is marked from the press.
        app.onSubWindow = true
        app.controlsWin.set(e)
    }
}
