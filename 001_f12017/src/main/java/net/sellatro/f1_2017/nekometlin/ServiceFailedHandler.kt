/*
 * Handles a failed background service run by counting the failure. For the early failures it puts
 * an error notice in the message log and appends a timestamped stack trace of ms.exception to
 * errorFile.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.BufferedWriter
import java.io.FileWriter
import java.io.PrintWriter

import javafx.concurrent.WorkerStateEvent
import javafx.event.Event
import javafx.event.EventHandler

import net.sellatro.f1_2017.lib.Funcs

internal class ServiceFailedHandler<T>(
        private val app: BaseApp
) : EventHandler<WorkerStateEvent> where T : Event {
    override fun handle(it: WorkerStateEvent) {
        app.errCnt++
        if (app.errCnt < 20) {
            app.controller.messageLog.text = "Error! Error! Error!"
            with(app) {
                if (errorWriter == null) {
                    // The writer is opened once, in append mode, and reused; the flush pushes each
                    // trace out right away.
                    errorWriter = PrintWriter(BufferedWriter(FileWriter(errorFile, true)))
                }
                errorWriter?.println(String.format("Error %s", Funcs.getDateStr("yyyy/MM/dd HH:mm:ss")))
                ms.exception.printStackTrace(errorWriter)
                errorWriter?.flush()
            }
        }
    }
}
