/*
 * Starts the app with the _DEBUG marker present and sends packets that the running session cannot
 * handle. It then expects the error message on screen, an error.log entry naming
 * NumberFormatException, and a debug.log containing the session start.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ErrorLogTest {
    @Test
    fun aFailingServiceIsShownAndLoggedAndDebugWritesDebugLog() {
        val dir = File(CommonConfig.dir)
        FxSupport.settings()
        File(dir, "error.log").delete()
        // The marker exists only while the app starts and is deleted right after, even if starting
        // fails.
        val marker = File(dir, "_DEBUG").apply { createNewFile() }
        val port = 21005
        val (app, stage) = try { FxSupport.start(port) } finally { marker.delete() }
        try {
            val game = GameSession(24, 3, 5, 0.1f)
            FxSupport.send(port, game, 200)
            FxSupport.waitFor { app.controller.messageLog.text.startsWith("Start Session") }
            // a packet of a track that data.xml does not know: the session cannot start
            DatagramSocket().use { socket ->
                repeat(200) {
                    game.step()
                    // Writes 99 as a little-endian float at byte 68 * 4 = 272 of each packet.
                    val data = ByteBuffer.wrap(game.packet()).order(ByteOrder.LITTLE_ENDIAN).putFloat(68 * 4, 99f).array()
                    socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), port))
                    Thread.sleep(2)
                }
            }
            FxSupport.waitFor { app.controller.messageLog.text == "Error! Error! Error!" }
            val log = File(dir, "error.log").readText()
            // error.log must begin with Error 20 and name NumberFormatException.
            assertTrue(log.startsWith("Error 20") && log.contains("NumberFormatException"), log)
            assertTrue(File(dir, "debug.log").readText().contains("Start Session"))
        } finally {
            FxSupport.stop(app, stage)
        }
    }
}
