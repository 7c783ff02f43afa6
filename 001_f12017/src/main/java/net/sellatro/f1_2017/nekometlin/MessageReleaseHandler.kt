/*
 * Does a final move to the release point, resets messageWin, then clears the onSubWindow flag set
 * at press.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class MessageReleaseHandler<T : Event>(private val app: BaseApp) : EventHandler<MouseEvent> {
	override fun handle(it: MouseEvent) {
		app.messageWin.move(it, app.controller.canvas, app.keys)
		app.messageWin.reset(it, app.keys)
		app.onSubWindow = false
	}
}
