package net.sellatro.f1_2017.nekometlin

import java.util.concurrent.TimeUnit
import javafx.application.Platform

/**
 * Runs beside the service until the program closes: keeps the view data server going and,
 * while no packet arrives (the service blocks in receive), redraws the screen once a second.
 */
class ViewUpdateLoop(private val app: Nekometlin) : () -> Unit {
    override fun invoke() {
        while (!app.doClose) {
            app.ms.viewServer()
            // The flag keeps a second forced redraw from being queued before the first has run.
            if (!app.flagForceUpdate && System.nanoTime() - app.lastUpdateNano >= app.forceUpdateNano) {
                app.flagForceUpdate = true
                Platform.runLater { app.forceUpdateScreen() }
            }
            // Polls ten times a second.
            TimeUnit.MILLISECONDS.sleep(100)
        }
    }
}
