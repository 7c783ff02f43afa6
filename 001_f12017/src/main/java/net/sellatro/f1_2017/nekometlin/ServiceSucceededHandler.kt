/*
 * Redraws the screen through app.updateScreen each time the background service reports a
 * successful run.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.concurrent.WorkerStateEvent
import javafx.event.Event
import javafx.event.EventHandler

internal class ServiceSucceededHandler<T>(
        private val app: BaseApp
) : EventHandler<WorkerStateEvent> where T : Event {
    override fun handle(it: WorkerStateEvent) {
        app.updateScreen()
    }
}
