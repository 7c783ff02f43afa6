/*
 * On each failed service run, counts the failure, shows an error text and appends a heading line
 * and the exception's stack trace to app.errorFile, up to a limit.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.BufferedWriter
import java.io.FileWriter
import java.io.PrintWriter

import javafx.concurrent.WorkerStateEvent
import javafx.event.Event
import javafx.event.EventHandler

import net.sellatro.f1_2017.lib.Funcs

internal class ServiceFailedHandler(private val app: BaseApp): EventHandler<WorkerStateEvent> {
    override fun handle(it: WorkerStateEvent) {
        app.errCnt += 1
        // The count is raised before the test, so if it starts from 0, failures 1 to 19 are logged
        // and later failures are only counted.
        if (app.errCnt < 20) {
            app.controller.messageLog.text = "Error! Error! Error!"
            if (app.errorWriter == null) {
                // The writer is created once in append mode and then reused, and each entry is
                // flushed so that it reaches the file.
                app.errorWriter = PrintWriter(BufferedWriter(FileWriter(app.errorFile, true)))
            }
            val throwable = app.ms.exception
            app.errorWriter!!.println(String.format("Error %s", Funcs.getDateStr("yyyy/MM/dd HH:mm:ss")))
            throwable.printStackTrace(app.errorWriter)
            app.errorWriter!!.flush()
        }
    }
}
