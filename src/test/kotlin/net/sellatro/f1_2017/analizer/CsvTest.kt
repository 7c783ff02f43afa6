/*
 * Checks the lap CSV files written when saveCsv is on. The tests cover which laps get a file, the
 * fastest-only option, decimal points under a German locale, and the files' later use by
 * CsvCompareList for the personal-best rival and for search by distance. Each test builds a Feed
 * with the settings turned on and drives the player through five laps.
 */
package net.sellatro.f1_2017.analizer

import java.io.File
import java.util.Locale
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.stubs.GameSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

// Lap CSV files written by CsvForTelemetryApp, and their use for comparison by CsvCompareList
class CsvTest {
    /**
     * Each pair is a setting's off text and its on text, passed through Feed to
     * FxSupport.settings.
     */
    val saveCsv = "<saveCsv>False</saveCsv>" to "<saveCsv>True</saveCsv>"
    val fastestOnly = "<saveCsvFastest>False</saveCsvFastest>" to "<saveCsvFastest>True</saveCsvFastest>"

    // session ids go by the second: sessions of the tests before may share this one's folder
    @BeforeEach
    fun clean() { File(CommonConfig.dir, "lapdata").deleteRecursively() }

    // Runs the session until the player has completed five laps; lap times by lap
    fun fiveLaps(feed: Feed, invalidLap: Int = 0): Map<Int, Float> {
        val laps = HashMap<Int, Float>()
        val player = feed.game.cars[0]
        // The loop ends once lap 6 begins, that is, after lap 5 is complete. A lap change seen
        // across one step stores lastLapTime for the lap just finished.
        while (player.lap < 6) {
            val lap = player.lap
            feed.run(1)
            if (player.lap != lap) laps[lap] = player.lastLapTime
            // Past 1000 m into the chosen lap, the player's car is flagged invalid. With the
            // default of 0, no lap from 1 to 5 is touched.
            if (player.lap == invalidLap && player.lapDistance > 1000) player.invalid = 1
        }
        return laps
    }

    /**
     * The session id names the folder. The !! fails the test if no file was ever written there.
     */
    fun files(feed: Feed) = File(CommonConfig.dir, "lapdata/" + feed.md.mdct.sid).listFiles()!!.map { it.name }.sorted()
    /**
     * The time uses three decimals in the default locale, so 90.25 gives YOU_Suzuka
     * Short_R_90.250.csv.
     */
    fun name(time: Float) = "YOU_Suzuka Short_R_%.3f.csv".format(time)

    @Test
    fun validLapsOutOfThePitsAreWrittenAndTheBestIsLoadedForComparison() {
        // The player's car pits, and lap 4 is invalidated. Only laps 1, 3 and 5 are expected as
        // files.
        val feed = Feed(GameSession(24, 3, 9, 0.1f).apply { pitCar = cars[0] }, saveCsv)
        val laps = fiveLaps(feed, invalidLap = 4)
        assertEquals(listOf(1, 3, 5).map { name(laps[it]!!) }.sorted(), files(feed))

        val lines = File(CommonConfig.dir, "lapdata/${feed.md.mdct.sid}/${name(laps[3]!!)}").readLines()
        assertTrue(lines[0].startsWith("\"F1 2017 Telemetry of Suzuka Short - Mercedes - Race - dry 2017\""))
        assertTrue(lines[1].startsWith("\"time\",\"dist\","))
        // Every record after the title and header lines has 84 comma-separated fields.
        assertTrue(lines.drop(2).all { it.split(",").size == 84 })
        assertEquals("%.5f".format(laps[3]), lines.last().split(",")[0])
        assertEquals(2243f, lines.last().split(",")[1].toFloat(), 1f)
        assertTrue(lines.size > 400)

        val best = listOf(1, 3, 5).minOf { laps[it]!! }
        val csvCL = feed.md.mdct.csvCL
        assertEquals("#PB", csvCL.rivalName)
        assertEquals("Personal Best " + Funcs.toTime(best, 0, 0), csvCL.ccTitle)
        assertEquals(best, csvCL.lapTime)
    }

    @Test
    fun numbersAreWrittenWithADecimalPointWhateverTheLocale() {
        val locale = Locale.getDefault()
        // A decimal comma would change both the file names and the field count. The finally block
        // restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            val feed = Feed(GameSession(24, 3, 9, 0.1f), saveCsv)
            val laps = fiveLaps(feed)
            val name = { time: Float -> "YOU_Suzuka Short_R_${String.format(Locale.ROOT, "%.3f", time)}.csv" }
            assertEquals(laps.values.map(name).sorted(), files(feed))
            val lines = File(CommonConfig.dir, "lapdata/${feed.md.mdct.sid}/${name(laps[3]!!)}").readLines()
            assertTrue(lines.drop(2).all { it.split(",").size == 84 })
            assertEquals(2243f, lines.last().split(",")[1].toFloat(), 1f)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun fastestOnlyKeepsOnlyTheFileOfTheFastestLap() {
        val feed = Feed(GameSession(24, 3, 9, 0.1f), saveCsv, fastestOnly)
        val laps = fiveLaps(feed)
        assertEquals(listOf(name(laps.values.min())), files(feed))
    }

    @Test
    fun aFileGivesItsNameFromFourHundredRecordsAndIsSearchedByLapDistance() {
        val feed = Feed(GameSession(24, 3, 9, 0.1f), saveCsv)
        val laps = fiveLaps(feed)
        val file = File(CommonConfig.dir, "lapdata/${feed.md.mdct.sid}/" + name(laps[2]!!))
        val list = CsvCompareList()
        assertEquals("YOU", list.loadCsv(file))
        val short = File(CommonConfig.dir, "short.csv")
        // A copy cut to exactly 400 records after the two header lines loads with an empty name.
        short.writeText(file.readLines().take(2 + 400).joinToString("\n"))
        assertEquals("", CsvCompareList().loadCsv(short))

        list.loadCsv(file)
        // Every 20 m from 0 to 2220, the search must return a record within 15 m.
        for (d in 0 until 2240 step 20)
            assertTrue(Math.abs(list.search(d.toFloat()).lapDistance - d) < 15f, "at $d")
        assertTrue(list.search(3f).lapDistance < 15f)
    }
}
