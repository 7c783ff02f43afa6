/*
 * Flags a sub-window gesture on press and lets multiInfoWin record the press position that later
 * move calls work from.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class MultiInfoPressHandler<T>(
        private val app: BaseApp
) : EventHandler<MouseEvent> where T : Event {
    override fun handle(it: MouseEvent) {
        app.onSubWindow = true
        app.multiInfoWin.set(it)
    }
}
