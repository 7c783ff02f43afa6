package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.stubs.GameSession

// Test helpers: run code on the JavaFX thread, and start the program as Main does, in the test's working directory.
object FxSupport {
    init {
        // Throws IllegalStateException when another test class already started JavaFX in this JVM;
        // that is ignored.
        try { Platform.startup {} } catch (e: IllegalStateException) { }
        // stop hides stages, and later tests launch again, so JavaFX must outlive its last window.
        Platform.setImplicitExit(false)
    }

    /**
     * Must not be called on the JavaFX thread: runLater would wait behind it and the 20 s check
     * fails.
     */
    fun <T> fx(block: () -> T): T {
        var result: Result<T>? = null
        val done = CountDownLatch(1)
        Platform.runLater {
            result = runCatching(block)
            done.countDown()
        }
        // A hung JavaFX thread fails the test instead of blocking it.
        check(done.await(20, TimeUnit.SECONDS)) { "JavaFX thread did not answer" }
        // An exception from block is rethrown on the calling thread.
        return result!!.getOrThrow()
    }

    // Writes the shipped settings.xml into the working directory, with the given values replaced
    fun settings(vararg values: Pair<String, String>) {
        var text = File(System.getProperty("default.settings")).readText()
        // Plain text replace: a value not found leaves the settings unchanged without notice.
        for ((from, to) in values) text = text.replace(from, to)
        File(CommonConfig.dir).mkdirs()
        File(CommonConfig.dir, "settings.xml").writeText(text)
    }

    fun start(port: Int, vararg values: Pair<String, String>): Pair<Nekometlin, Stage> {
        // Each test class uses its own port so running programs do not share packets.
        settings("<port>20777</port>" to "<port>$port</port>", *values)
        return launch()
    }

    // Starts the program from the settings.xml already in the working directory
    fun launch(): Pair<Nekometlin, Stage> {
        return fx {
            val app = Nekometlin()
            val stage = Stage()
            app.start(stage)
            app to stage
        }.also { (app, _) -> waitFor { app.flagForceUpdate } }
    }

    // Ends what start began without ending the JVM (close() calls System.exit)
    fun stop(app: Nekometlin, stage: Stage) {
        app.doClose = true
        app.ms.lock = true
        // cancel and hide run on the JavaFX thread; the parser is closed afterwards from the test
        // thread.
        fx { app.ms.cancel(); stage.hide() }
        app.tp.close()
    }

    // Sends the game stand-in's packets to the program, a step of its session each
    fun send(port: Int, game: GameSession, steps: Int, perSecond: Int = 500) {
        DatagramSocket().use { socket ->
            val to = InetAddress.getLoopbackAddress()
            repeat(steps) {
                game.step()
                val data = game.packet()
                socket.send(DatagramPacket(data, data.size, to, port))
                // Pauses 10 ms every perSecond / 100 packets, e.g. every 5th for 500. perSecond
                // must be at least 100, or the divisor is 0.
                if (it % (perSecond / 100) == 0) Thread.sleep(10)
            }
        }
    }

    // Waits until the check, run on the JavaFX thread, holds
    fun waitFor(seconds: Int = 15, check: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!fx(check)) {
            // Checked only after a failed try, so the check runs once more at the deadline.
            check(System.nanoTime() < end) { "condition not met in $seconds s" }
            Thread.sleep(100)
        }
    }

    // A mouse event at x, y of the node
    fun mouse(node: Node, type: javafx.event.EventType<MouseEvent>, x: Double, y: Double, button: MouseButton = MouseButton.PRIMARY) = fx {
        val p = node.localToScene(x, y)
        val down = type != MouseEvent.MOUSE_RELEASED
        // Button-down flags are set for presses, not releases.
        Event.fireEvent(node, MouseEvent(type, p.x, p.y, p.x, p.y, button, 1, false, false, false, false,
                down && button == MouseButton.PRIMARY, false, down && button == MouseButton.SECONDARY, false, false, false, null))
    }

    fun press(node: Node, x: Double, y: Double, button: MouseButton = MouseButton.PRIMARY) = mouse(node, MouseEvent.MOUSE_PRESSED, x, y, button)

    fun click(node: Node, x: Double = 5.0, y: Double = 5.0) {
        press(node, x, y)
        mouse(node, MouseEvent.MOUSE_RELEASED, x, y)
    }

    // A key pressed (or released) on the node, with the modifiers held
    fun key(node: Node, code: KeyCode, shift: Boolean = false, ctrl: Boolean = false, alt: Boolean = false, released: Boolean = false) = fx {
        val type = if (released) KeyEvent.KEY_RELEASED else KeyEvent.KEY_PRESSED
        Event.fireEvent(node, KeyEvent(type, "", code.getName(), code, shift, ctrl, alt, false))
    }
}
