/*
 * Checks TelemetryParser against packets built by GameSession. It compares the fields of one
 * parsed packet with the simulator's own state, checks when the data log is written through
 * writeLog, and replays a file of packets. The log and replay tests open the parser on ports of
 * their own and close it in finally. feed sends each packet over loopback UDP and expects parse to
 * read it before the next one is sent.
 */
package net.sellatro.f1_2017.telemetry

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TelemetryParserTest {
    @Test
    fun aPacketFillsTheWorldThePlayerAndEveryCar() {
        val game = GameSession(7, 2, 5, 0.1f)
        repeat(300) { game.step() }
        game.wear = 3f
        val data = game.packet()
        val tp = TelemetryParser()
        tp.parseData(data)
        val td = tp.td
        assertEquals(1289, data.size)
        assertEquals(game.time, td.dw.time)
        assertEquals(2017, td.dw.era)
        assertEquals(7, td.dw.track_number)
        // Entry 7 of the simulator's track length table is 5891 m; session type 2 reads as
        // Qualifying, so the packet writes the time left as 3600 minus the elapsed time.
        assertEquals(5891f, td.dw.track_size)
        assertEquals("Qualifying", td.dw.getSessionName())
        assertEquals(50, td.dw.pit_speed_limit)
        assertEquals(3600f - game.time, td.dw.session_time_left)
        assertEquals(game.cars[0].speed, td.dp.speed)
        assertEquals(game.fuel, td.dp.fuel_in_tank)
        assertEquals(listOf(145, 145, 150, 150), td.dp.tyres_temperature.toList())
        assertEquals(game.cars[0].tyre, td.dp.tyre_compound)
        for ((i, car) in game.cars.withIndex()) {
            val dc = td.dcl[i]
            assertEquals(car.driverId, dc.driverId)
            assertEquals(car.position, dc.carPosition)
            assertEquals(car.lap, dc.currentLapNum)
            assertEquals(car.lapDistance, dc.lapDistance)
            assertEquals(car.bestLapTime, dc.bestLapTime)
        }
        assertEquals(game.cars.size, td.getRPL().size)
        // getRPL lists the cars by position, so mapping each entry's idx to its driver must give
        // the same order as sorting the simulator's cars by position.
        assertEquals(game.cars.sortedBy { it.position }.map { it.driverId }, td.getRPL().map { td.dcl[it.idx].driverId })
    }

    // Sends each packet to the parser's port and parses it, as CoreService.exec does
    fun feed(tp: TelemetryParser, game: GameSession, packets: Int) = DatagramSocket().use { socket ->
        repeat(packets) {
            game.step()
            val data = game.packet()
            socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), tp.com.listenPort))
            assertTrue(tp.parse())
            tp.writeLog()
        }
    }

    @Test
    fun theLogOpensWhenItsBufferIsFullAndFlushesEveryFlushCount() {
        // The data folder is deleted first, so the existence and lengths of the files reflect only
        // this test.
        val dir = File(CommonConfig.dir, "data").apply { deleteRecursively() }
        val tp = TelemetryParser(21006)
        try {
            val game = GameSession(24, 3, 5, 0.1f)
            val first = File(dir, "first.dat")
            tp.toggleLog(true)
            tp.setLog(first.path, 300)
            // After 3600 packets nothing is on disk yet; with a flush count of 300, the write
            // after 300 more packets must put all 3900 in the file, 3900 * 1289 bytes.
            feed(tp, game, 3600)
            assertFalse(first.exists())
            feed(tp, game, 299)
            // At 3899 packets the length is still short of that, whether the file exists yet or
            // not.
            assertTrue(first.length() < 3899L * 1289)
            feed(tp, game, 1)
            assertEquals(3900L * 1289, first.length())

            val second = File(dir, "second.dat")
            // A new log path leaves the first file at its 3900 packets; 3601 more packets give the
            // second file exactly 3600, so the last packet is not in it yet.
            tp.setLog(second.path, 300)
            feed(tp, game, 3601)
            assertEquals(3900L * 1289, first.length())
            assertEquals(3600L * 1289, second.length())
        } finally {
            tp.close()
        }
    }

    @Test
    fun aReplayReadsEveryPacketOfTheFileThenCloses() {
        val game = GameSession(24, 3, 5, 0.1f)
        val file = File(CommonConfig.dir, "replay.dat")
        // Fifty packets are written back to back with nothing between them, 50 * 1289 bytes.
        file.outputStream().use { out -> repeat(50) { game.step(); out.write(game.packet()) } }
        val tp = TelemetryParser(21007)
        try {
            tp.fromFile(file, 1000.0)
            var count = 0
            // The loop stops when useDataFile turns false or parse fails; a count of 50 and the
            // last packet's time show that each packet was read once, in order.
            while (tp.useDataFile && tp.parse()) count++
            assertEquals(50, count)
            assertFalse(tp.useDataFile)
            assertEquals(game.time, tp.td.dw.time)
        } finally {
            tp.close()
        }
    }
}
