/*
 * Checks both file paths of the telemetry. In recording, saveData makes the program write every
 * received packet to a .dat file named after the session id. In replay, fromFile feeds such a file
 * to the parser at a speed factor in place of UDP, and Reset ends it. Recordings for replay are
 * built by writing stepped GameSession packets straight to a file, one 1289-byte packet after
 * another.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.File
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.telemetry.TelemetryParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecordReplayTest {
    /**
     * Packets are written back to back with no framing, the same layout the recording test reads
     * back in 1289-byte steps.
     */
    fun recording(name: String, game: GameSession, packets: Int) = File(CommonConfig.dir, name).also { file ->
        file.outputStream().use { out -> repeat(packets) { game.step(); out.write(game.packet()) } }
    }

    @Test
    fun saveDataWritesTheSessionsPacketsToItsFile() {
        val port = 21008
        val (app, stage) = FxSupport.start(port, "<saveData>False</saveData>" to "<saveData>True</saveData>")
        try {
            val game = GameSession(24, 3, 5, 0.1f)
            FxSupport.send(port, game, 2000)
            // settings saved unchanged mid-session: the session's buffer and file go on
            FxSupport.fx { app.saveSettings(stage) }
            FxSupport.send(port, game, 2000)
            val file = File(AppConfig.dirData, app.md.mdct.sid + ".dat")
            // 3600 of the 4000 packets sent is enough, which allows for some UDP loss; a length
            // that is a multiple of 1289 shows only whole packets were written.
            FxSupport.waitFor { file.length() >= 3600L * 1289 }
            assertEquals(0L, file.length() % 1289)
            val tp = TelemetryParser()
            // The first packet, parsed on its own, must belong to this session: track 24, session
            // type 3.
            tp.parseData(file.readBytes().copyOf(1289))
            assertEquals(24, tp.td.dw.track_number)
            assertEquals(3, tp.td.dw.sessionType)

            // Save data turned off before the program closes: the file still takes every packet written to it
            Thread.sleep(500)
            // Read after the 500 ms sleep, so it is the time of the last packet the program took;
            // the last 1289 bytes of the file must hold the same time.
            val last = app.tp.td.dw.time
            FxSupport.fx {
                app.controller.settingsTextSaveData.text = "False"
                app.saveSettings(stage)
            }
            FxSupport.stop(app, stage)
            val bytes = file.readBytes()
            tp.parseData(bytes.copyOfRange(bytes.size - 1289, bytes.size))
            assertEquals(last, tp.td.dw.time)
        } finally {
            FxSupport.stop(app, stage)
        }
    }

    @Test
    fun aRecordingIsReplayedAtTheChosenSpeedAndCanBeStopped() {
        val port = 21009
        val (app, stage) = FxSupport.start(port)
        try {
            val quali = recording("quali.dat", GameSession(7, 2, 5, 0.1f), 600)
            val start = System.nanoTime()
            // At speed 20.0 the 600 packets must take more than 2 s and less than 20 s to replay,
            // as the bounds below check.
            app.tp.fromFile(quali, 20.0)
            FxSupport.waitFor { app.controller.tmTrack.text == "Silverstone" }
            FxSupport.fx { assertEquals("Qualifying", app.controller.tmSessiontype.text) }
            FxSupport.waitFor { !app.tp.useDataFile }
            val seconds = (System.nanoTime() - start) / 1e9
            assertTrue(seconds > 2 && seconds < 20, "$seconds s")

            val race = recording("race.dat", GameSession(3, 3, 5, 0.1f), 3000)
            app.tp.fromFile(race, 1.0)
            FxSupport.waitFor { app.controller.tmTrack.text == "Sakhir" }
            // Reset during a real-time replay of 3000 packets must end it within 2 s, and live UDP
            // packets must then be shown again.
            FxSupport.click(app.controller.btnReset)
            FxSupport.waitFor(2) { !app.tp.useDataFile }
            FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 300)
            FxSupport.waitFor { app.controller.tmTrack.text == "Suzuka Short" }
            assertFalse(app.tp.useDataFile)
        } finally {
            FxSupport.stop(app, stage)
        }
    }
}
