/*
 * Each time the service succeeds, app.updateScreen is called.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.concurrent.WorkerStateEvent
import javafx.event.EventHandler

internal class ServiceSucceededHandler internal constructor(private val app: BaseApp) : EventHandler<WorkerStateEvent> {
    override fun handle(it: WorkerStateEvent) {
        // 画面更新
        app.updateScreen()
    }
}
