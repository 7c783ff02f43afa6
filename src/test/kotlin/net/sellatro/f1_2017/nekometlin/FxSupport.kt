package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.stage.Stage
import net.sellatro.f1_2017.lib.CommonConfig

// Test helpers: run code on the JavaFX thread, and start the program as Main does, in the test's working directory.
object FxSupport {
    init {
        try { Platform.startup {} } catch (e: IllegalStateException) { }
        Platform.setImplicitExit(false)
    }

    fun <T> fx(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        Platform.runLater {
            result = runCatching(block)
            done.countDown()
        }
        check(done.await(20, TimeUnit.SECONDS)) { "JavaFX thread did not answer" }
        return result!!.getOrThrow()
    }

    // Writes the shipped settings.xml into the working directory, with the given values replaced
    fun settings(vararg values: Pair<String, String>) {
        var text = File(System.getProperty("default.settings")).readText()
        for ((from, to) in values) text = text.replace(from, to)
        File(CommonConfig.dir).mkdirs()
        File(CommonConfig.dir, "settings.xml").writeText(text)
    }

    fun start(port: Int, vararg values: Pair<String, String>): Pair<Nekometlin, Stage> {
        settings("<port>20777</port>" to "<port>$port</port>", *values)
        return fx {
            val app = Nekometlin()
            val stage = Stage()
            app.start(stage)
            app to stage
        }
    }

    // Ends what start began without ending the JVM (close() calls System.exit)
    fun stop(app: Nekometlin, stage: Stage) {
        app.doClose = true
        app.ms.lock = true
        fx { app.ms.cancel(); stage.hide() }
        app.tp.close()
    }
}
