package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for losing the pressed mouse event. Stop multiInfoWin moving to specified<code>event</code>。
 */
internal class MultiInfoReleaseHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // The release event gets a final move first, then reset; onSubWindow is cleared only after
        // both.
        app.multiInfoWin.move(e, app.controller.canvas, app.keys)
        app.multiInfoWin.reset(e, app.keys)
        app.onSubWindow = false
    }
}
