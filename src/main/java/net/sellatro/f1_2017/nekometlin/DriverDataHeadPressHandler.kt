package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A handler for pressing mouse. Toggles the visibility of the driver data
 * and stores it in the view stats.
 */
internal class DriverDataHeadPressHandler(private val app: BaseApp) : EventHandler<MouseEvent>
{
    /**
     * e.x is relative to the node this handler is on, so the toggle band is 35 pixels wide.
     */
    override fun handle(e: MouseEvent)
    {
        // only a primary press inside the horizontal band 520 < x <= 555 toggles
        if (e.isPrimaryButtonDown && 520 < e.x && e.x <= 555)
        {
            app.controller.driverData.isVisible = !app.controller.driverData.isVisible
            // Stored after toggling, so viewStats always holds the new visibility.
            app.ms.viewStats.driverDataVisible = app.controller.driverData.isVisible
        }
    }
}
