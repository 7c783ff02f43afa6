package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Besides starting a drag, a press on the name column selects a driver row.
 */
internal class TimingPressHandler<T : Event>(private val app: BaseApp) : EventHandler<MouseEvent> {
	override fun handle(it: MouseEvent) {
		app.onSubWindow = true
		app.timingWin.set(it)

		// A primary click in the name column opens the driver data of the clicked row
		if (it.isPrimaryButtonDown && 70 < it.x && it.x <= 125) {
			// Rows start 46 px down and are 23 px tall. For example, y = 100 gives (100 - 46) / 23
			// = 2.34, truncated to row 2.
			app.ms.ddIdxPos = ((it.y - 46) / 23).toInt()
			app.ms.updateDD = true
			// The screen is redrawn before the driver data panel is shown, so the panel opens with
			// the selected row's data.
			app.forceUpdateScreen()

			app.controller.driverData.isVisible = true
			app.ms.viewStats.driverDataVisible = true
		}

	}
}
