/*
 * Ends a driverDataWin body drag: it calls move, then reset, then clears both flags that the body
 * press set, windowLocked and onSubWindow.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class DriverDataBodyReleaseHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.driverDataWin.move(it, this.app.controller.canvas, this.app.keys)
        this.app.driverDataWin.reset(it, this.app.keys)
        this.app.windowLocked = false
        this.app.onSubWindow = false
    }
}
