/*
 * Begins a drag of the timing panel. A primary-button press in the driver column selects that
 * row's driver and shows the driver data panel.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class TimingPressHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.onSubWindow = true
        this.app.timingWin.set(it)
        if (it.isPrimaryButtonDown) {
            if (70 < it.x && it.x <= 125) {
                // Select driver
                val idx: Int = ((it.y - 46) / 23).toInt()
                this.app.ms.ddIdxPos = idx
                this.app.ms.updateDD = true
                // updateDD and the new index are set before the forced redraw, so the new driver
                // is painted at once.
                this.app.forceUpdateScreen()
                this.app.controller.driverData.isVisible = true
                this.app.ms.viewStats.driverDataVisible = true
            }
        }
    }
}
