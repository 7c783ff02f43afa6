/*
 * Each test closes the program a different way and expects exit code 0 plus saved window settings.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.util.concurrent.TimeUnit
import javafx.scene.input.KeyCode
import javafx.stage.WindowEvent
import kotlin.system.exitProcess
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Closing ends the JVM, so each way of closing runs the program in a JVM of its own (closeProbe below)
class CloseTest {
    /**
     * Runs main below in a child JVM with the same java, class path and default settings, inside a
     * fresh folder. It waits up to 60 s and returns the exit code and the output.
     */
    fun closeBy(way: String): Pair<Int, String> {
        val dir = File(CommonConfig.dir, "close-$way").apply { deleteRecursively(); mkdirs() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.dir=${dir.path}",
                "-Ddefault.settings=${System.getProperty("default.settings")}", "net.sellatro.f1_2017.nekometlin.CloseTestKt", way)
                .directory(dir).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        val xml = XMLSettings(dir.path)
        // The timing panel's x of 123, set in main, must be in the saved settings, which proves
        // that closing saved them.
        assertEquals(123.0, xml.getWinX(xml.keyWinTiming, false, -1.0), out)
        return process.exitValue() to out
    }

    @Test
    fun theCloseButtonIsRefusedWhileSettingsAreOpenThenSavesAndEnds() {
        val (code, out) = closeBy("button")
        assertEquals(0, code, out)
        assertTrue(out.contains("refused: Setting is not completed"), out)
    }

    @Test
    fun theWindowsCloseRequestSavesAndEnds() = assertEquals(0, closeBy("window").first)

    @Test
    fun ctrlCSavesAndEnds() = assertEquals(0, closeBy("ctrlc").first)
}

/**
 * If the chosen close path does not end the JVM within 15 s, main exits with code 3, so the tests'
 * expected 0 shows the close worked.
 */
fun main(args: Array<String>) {
    val (app, stage) = FxSupport.start(21004)
    val c = app.controller
    FxSupport.fx { c.timing.layoutX = 123.0 }
    when (args[0]) {
        "button" -> {
            // With settings open, close is refused and its message is printed. Cancel then lets
            // the second close proceed.
            FxSupport.click(c.btnSetting)
            FxSupport.click(c.btnClose)
            println("refused: " + FxSupport.fx { c.messageLog.text })
            FxSupport.fx { c.settingsBtnCancel.fire() }
            FxSupport.click(c.btnClose)
        }
        "window" -> FxSupport.fx { stage.fireEvent(WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)) }
        "ctrlc" -> {
            // Control is pressed first so that keys.keyCtrl is set when C arrives.
            FxSupport.key(app.root, KeyCode.CONTROL, ctrl = true)
            FxSupport.key(app.root, KeyCode.C, ctrl = true)
            FxSupport.key(app.root, KeyCode.C, ctrl = true, released = true)
        }
    }
    Thread.sleep(15000)
    exitProcess(3)
}
