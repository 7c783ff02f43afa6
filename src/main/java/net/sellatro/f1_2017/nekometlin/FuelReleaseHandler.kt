package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for losing the pressed mouse event. Stop fuelWin moving to specified<code>event</code>。
 */
internal class FuelReleaseHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // The release event gets a final move first, then reset; onSubWindow is cleared only after
        // both.
        app.fuelWin.move(e, app.controller.canvas, app.keys)
        app.fuelWin.reset(e, app.keys)
        app.onSubWindow = false
    }
}
