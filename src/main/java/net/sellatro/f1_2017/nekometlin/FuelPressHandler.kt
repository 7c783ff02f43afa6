package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for pressing mouse event. Put the specified<code>WindowProperties</code>
 * fuelWin to <code>event</code>。
 */
internal class FuelPressHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    override fun handle(e: MouseEvent)
    {
        // The flag is set before set(e), so it stays on for the whole drag until release clears
        // it.
        app.onSubWindow = true
        app.fuelWin.set(e)
    }
}
