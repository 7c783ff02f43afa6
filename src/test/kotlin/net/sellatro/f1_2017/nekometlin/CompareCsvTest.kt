/*
 * Runs the whole app with saveCsv on against a nine-lap GameSession race on port 21010. The tests
 * read the written lap files, the personal-best comparison and a file loaded as rival. PER_CLASS
 * lets the non-static @BeforeAll start one app that all three tests share. Order runs them in
 * sequence because test 3 replaces the rival.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.File
import javafx.scene.input.KeyCode
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

// Laps of the game stand-in's race written as CSV, the best one compared, a file loaded as rival
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CompareCsvTest {
    val port = 21010
    lateinit var app: Nekometlin
    lateinit var stage: javafx.stage.Stage
    val race = GameSession(24, 3, 9, 0.1f)

    @BeforeAll
    fun start() {
        File(CommonConfig.dir, "lapdata").deleteRecursively()
        val (a, s) = FxSupport.start(port, "<saveCsv>False</saveCsv>" to "<saveCsv>True</saveCsv>")
        app = a; stage = s
        FxSupport.send(port, race, 1000, 200)
        // Setup waits until lap 3 and a Personal Best title, so at least two laps have been
        // written and compared.
        FxSupport.waitFor { race.cars[0].lap >= 3 && app.controller.cpTitle.text.startsWith("Personal Best") }
    }

    @AfterAll
    fun stop() = FxSupport.stop(app, stage)

    fun files() = File(CommonConfig.dir, "lapdata/" + app.md.mdct.sid).listFiles()!!.toList()

    @Test @Order(1)
    fun saveCsvWritesEachLapOfThePlayer() {
        assertEquals(race.cars[0].lap - 1, files().size)
        assertTrue(files().all { it.name.startsWith("YOU_Suzuka Short_R_") })
        // One file is written per completed lap. All files but at most one must hold more than 400
        // lines.
        assertTrue(files().count { it.readLines().size > 400 } >= files().size - 1)
    }

    @Test @Order(2)
    fun theBestLapIsComparedAsPersonalBest() = FxSupport.fx {
        assertEquals("#PB", app.md.mdct.csvCL.rivalName)
        assertTrue(app.controller.cpTitle.text.startsWith("Personal Best "))
    }

    @Test @Order(3)
    fun aLoadedFileIsComparedAsThePlayerDrives() {
        val csv = app.md.mdct.csvCL
        val file = files().first()
        // After loading the file and renaming the rival, key 8 shows the compare panel. A hundred
        // more packets then fill its rows.
        assertEquals("YOU", csv.loadCsv(file))
        csv.rivalName = "VER"
        csv.ccTitle = file.name
        FxSupport.key(app.root, KeyCode.DIGIT8)
        FxSupport.send(port, race, 100)
        FxSupport.waitFor { app.controller.tableCompareCsv.rows[0][0].text == "VER" }
        FxSupport.fx {
            val rows = app.controller.tableCompareCsv.rows
            assertEquals(file.name, app.controller.cpTitle.text)
            assertEquals("YOU", rows[1][0].text)
            // Column 2 must read above 100 for both the rival and the player.
            assertTrue(rows[0][2].text.trim().toFloat() > 100f && rows[1][2].text.trim().toFloat() > 100f)
            assertTrue(rows[1][5].text.startsWith("L") || rows[1][5].text.startsWith("R"))
            assertTrue(rows[1][1].text.isNotEmpty())
        }
    }
}
