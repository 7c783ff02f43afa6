/*
 * Checks what MasterData derives from GameSession races and qualifying runs: intervals, lap and
 * sector history, best laps, pit stops, the speed trap and fuel figures.
 */
package net.sellatro.f1_2017.analizer

import net.sellatro.f1_2017.nekometlin.ViewDataMaker
import net.sellatro.f1_2017.nekometlin.view.ViewStats
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The race picture that MasterData derives from the game stand-in's session
class MasterDataTest {
    /**
     * JUnit's default per-method lifecycle rebuilds this 1300-step race for every test.
     */
    val race = Feed(GameSession(24, 3, 5, 0.1f)).run(1300)

    @Test
    fun raceIntervalsAreToTheCarInFrontQualifyingGapsToTheLeader() {
        val rpos = race.tp.td.rpos
        val leader = race.car(rpos[0].idx)
        val third = race.car(rpos[2].idx)
        // Taken at the third car's last passed checkpoint, its interval must be positive and
        // smaller than its gap to the leader there.
        val c = third.checkPointCount - 1
        assertTrue(third.interval > 0f)
        assertTrue(third.interval < third.checkPointTime[c] - leader.checkPointTime[c])

        // In qualifying, each car's interval is its best-lap difference from the fastest car.
        val quali = Feed(GameSession(24, 2, 5, 0.1f)).run(1300)
        val dcl = quali.tp.td.dcl
        val best = quali.tp.td.rpos[0].idx
        for (p in quali.tp.td.rpos.drop(1))
            assertEquals(dcl[p.idx].bestLapTime - dcl[best].bestLapTime, quali.car(p.idx).interval)
    }

    @Test
    fun lapsAndSectorsAreRecordedAndAnInvalidLapSetsNoBest() {
        for ((i, car) in race.game.cars.withIndex()) {
            val mdc = race.car(i)
            // History holds one entry per completed lap, lap - 1 in all. The last lap's three
            // sector times add up to its time within 1 ms.
            assertEquals(car.lap - 1, mdc.historyLapTime.size)
            assertEquals(car.lastLapTime, mdc.historyLapTime.last())
            val sectors = (0..2).map { mdc.historySectorTime[it].last() }.sum()
            assertEquals(car.lastLapTime, sectors, 0.001f)
        }
        val invalid = race.car(4)
        assertEquals(listOf(0, 1), invalid.historyCurrentLapInvalid.take(2))
        assertEquals(race.game.cars[4].bestLapTime, race.tp.td.dcl[4].bestLapTime)
        // Car 4's second lap is flagged invalid, so its time must not be the session best.
        assertTrue(invalid.historyLapTime[1] != race.md.mdw.bestLapTime.time)
        val best = race.game.cars.filter { it.bestLapTime > 0 }.minOf { it.bestLapTime }
        assertEquals(best, race.md.mdw.bestLapTime.time)
    }

    @Test
    fun aBestLapUnderTheSessionBestIsTakenWhenTheLastLapIsSlower() {
        val quali = Feed(GameSession(24, 2, 5, 0.1f)).run(600)
        val car = quali.game.cars[2]
        // The car's best is set one second under the session best before its lap ends. The slower
        // last lap must not hide it.
        val best = quali.md.mdw.bestLapTime.time - 1f
        car.bestLapTime = best
        val lap = car.lap
        while (car.lap == lap) quali.run(1)
        quali.run(5)
        assertTrue(car.lastLapTime > best)
        assertEquals(best, quali.md.mdw.bestLapTime.time)
        assertEquals(car.driverId, quali.md.mdw.bestLapTime.driverId)
    }

    @Test
    fun aPitStopIsCountedOnItsLap() {
        val pit = race.car(3)
        assertEquals(1, pit.pitStops)
        assertEquals(listOf(2), pit.historyPitLap)
        assertEquals(0, pit.inPits)
        assertTrue(pit.outPitTime - pit.inPitTime > 3f)
        assertEquals(0, race.car(1).pitStops)
    }

    @Test
    fun theSpeedTrapMeasuresTheSpeedBeforeItsEnd() {
        val end = race.md.spdTrapEnd.toFloat()
        for ((i, car) in race.game.cars.withIndex()) {
            // Speeds are sampled every 10 m over the 200 m before the trap's end and converted
            // from m/s by multiplying by 3.6. The maximum must lie between 97% of the lowest and
            // about 104% of the highest.
            val speeds = (0..20).map { race.game.speedAt(end - 200 + it * 10, car) * 3.6f }
            val kph = race.car(i).speedTrapKPHMax
            assertTrue(kph > speeds.min() * 0.97f && kph < speeds.max() * 1.03f * 1.01f, "car $i: $kph")
        }
    }

    @Test
    fun fuelPerLapAndTheTargetFollowWhatWasUsed() {
        val vs = ViewStats()
        vs.fuelVisible = true
        val fu = ViewDataMaker(race.tp.td, race.md).make(0, vs).fu
        val prior = 2243f / MasterData.fcBase
        // Usage of 0.0004 per metre over 2243 m gives 0.8972 per lap, which is the upper bound.
        val used = 2243f * 0.0004f
        assertTrue(fu.fuelPerLap > prior && fu.fuelPerLap < used, "${fu.fuelPerLap}")
        // Laps left is (fuel in tank - 0.1) / fuel per lap. For example, 10.1 in the tank at 0.5
        // per lap gives 20.
        assertEquals((fu.fuelInTank - 0.1f) / fu.fuelPerLap, fu.fuelLeftLaps, 0.001f)
        assertTrue(fu.fuelTarget > 0f)

        // A 60-lap race must give a negative fuel target.
        val long = Feed(GameSession(24, 3, 60, 0.1f)).run(1300)
        assertTrue(ViewDataMaker(long.tp.td, long.md).make(0, vs).fu.fuelTarget < 0f)
    }
}
