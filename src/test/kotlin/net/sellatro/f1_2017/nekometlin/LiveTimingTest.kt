package net.sellatro.f1_2017.nekometlin

import javafx.scene.input.KeyCode
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

// The game stand-in sends a race to the running program; the panels show it
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LiveTimingTest {
    val port = 21002
    lateinit var app: Nekometlin
    lateinit var stage: javafx.stage.Stage
    /**
     * Kept as a field so the tests can compare the panels with its cars' positions, laps and
     * pitCar.
     */
    val race = GameSession(24, 3, 5, 0.1f)

    @BeforeAll
    fun start() {
        val (a, s) = FxSupport.start(port)
        app = a; stage = s
        // 1300 packets at the default 500 per second: a 10 ms sleep every 5 packets, about 2.6 s
        // in all.
        FxSupport.send(port, race, 1300)
        FxSupport.waitFor { app.controller.tableTiming.rows[7][2].text.isNotEmpty() && app.controller.tmLap.text.startsWith("4 ") }
    }

    @AfterAll
    fun stop() = FxSupport.stop(app, stage)

    @Test @Order(1)
    fun timingShowsTheSessionInPositionOrder() {
        // Driver ids mapped to the short names expected in column 2; id 9 is the player, shown as
        // YOU.
        val names = mapOf(9 to "YOU", 0 to "VET", 22 to "VER", 15 to "BOT", 6 to "RAI", 16 to "RIC", 5 to "PER", 2 to "ALO")
        FxSupport.fx {
            val c = app.controller
            assertTrue(c.messageLog.text.startsWith("Start Session: ") && c.messageLog.text.endsWith("_Suzuka Short_R"))
            assertEquals("Suzuka Short", c.tmTrack.text)
            assertEquals("2243m", c.tmTracksize.text)
            assertEquals("Race", c.tmSessiontype.text)
            assertEquals("Interval", c.tmHeadGap.text)
            assertEquals("PL:80/50", c.tmPitlimit.text)
            val rows = c.tableTiming.rows
            // Row i must hold the car in position i + 1, and its name cell must carry the team's
            // style class, e.g. teamId 3 gives team3_2017.
            val order = race.cars.sortedBy { it.position }
            for (i in order.indices) {
                assertEquals(names[order[i].driverId], rows[i][2].text)
                assertTrue(rows[i][2].styleClass.contains("team%d_2017".format(order[i].teamId)))
            }
            val player = order.indexOf(race.cars[0])
            assertTrue(rows[player][0].styleClass.contains("player"))
            // The leader's interval cell is empty, and the cars behind show a gap starting with
            // "+".
            assertEquals("", rows[0][5].text)
            assertTrue(rows[1][5].text.startsWith("+"))
            // The car that pitted shows " 1-" at the start of column 13 and M in column 12.
            val pitRow = order.indexOf(race.pitCar)
            assertTrue(rows[pitRow][13].text.startsWith(" 1-"))
            assertEquals("M", rows[pitRow][12].text)
            assertTrue(rows.take(8).all { it[11].text.toFloat() > 150 })
            assertEquals("YOU", c.tableTrackPos.rows.first { it[1].text == "YOU" }[1].text)
            assertTrue(c.tableLapTimes.rows[0][1].text.isNotEmpty())
            assertTrue(c.tableFastests.rows[0][1].text.isNotEmpty())
            assertEquals("Standard", c.tableFuel.rows[0][0].text)
            assertTrue(c.tableMultiInfo.rows[0][0].text.endsWith("psi"))
        }
    }

    @Test @Order(2)
    fun clickOnADriverOpensAndTheHeaderClosesTheDriverData() {
        val second = race.cars.first { it.position == 2 }
        // The y offset 46 + 23 + 10 is meant to land in the second timing row; the asserts check
        // that the title names that row's driver.
        FxSupport.press(app.controller.timing, 100.0, 46.0 + 23 + 10)
        FxSupport.waitFor { app.controller.driverData.isVisible && app.controller.tableDriverData.rows[1][0].text.isNotEmpty() }
        FxSupport.fx {
            val c = app.controller
            assertTrue(c.ddTitle.text.contains(c.tableTiming.rows[1][2].text))
            // The driver data's second row shows lap number lap - 2 of the position-2 car.
            assertEquals((second.lap - 2).toString(), c.tableDriverData.rows[1][0].text)
            assertTrue(c.tableDriverData.rows[1][1].text.contains("."))
        }
        // A press near the right end of the header hides the panel; DIGIT7 on the root shows it
        // again and records that in viewStats.
        FxSupport.press(app.controller.driverDataHead, 530.0, 10.0)
        FxSupport.fx { assertFalse(app.controller.driverData.isVisible) }
        FxSupport.key(app.root, KeyCode.DIGIT7)
        FxSupport.fx { assertTrue(app.controller.driverData.isVisible && app.ms.viewStats.driverDataVisible) }
    }

    @Test @Order(3)
    fun aNewSessionResetsTheTables() {
        // A qualifying session (type 2) on the same track starts a new session, so the head-gap
        // label turns to Gap and the lap times are cleared.
        FxSupport.send(port, GameSession(24, 2, 5, 0.1f), 300)
        FxSupport.waitFor { app.controller.tmSessiontype.text == "Qualifying" }
        FxSupport.fx {
            assertEquals("Gap", app.controller.tmHeadGap.text)
            assertTrue(app.controller.messageLog.text.endsWith("_Suzuka Short_Q"))
            assertEquals("", app.controller.tableLapTimes.rows[0][1].text)
        }
    }
}
