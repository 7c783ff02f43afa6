package net.sellatro.f1_2017.telemetry

import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.Assertions.assertEquals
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
        assertEquals(game.cars.sortedBy { it.position }.map { it.driverId }, td.getRPL().map { td.dcl[it.idx].driverId })
    }
}
