package net.sellatro.f1_2017.nekometlin

import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.stubs.SyncServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinkDriverTest {
    /**
     * Points settings.xml at the local SyncServer; the second test swaps port 21951 for 21952 so
     * it gets its own server.
     */
    val linkServer = "<linkServer>http://telemetry-sync.example/F1-2017/sync/</linkServer>" to "<linkServer>http://127.0.0.1:21951/F1-2017/sync/</linkServer>"

    @Test
    fun linkedNamesOfTheChannelAndEraReplaceTheDriversNames() {
        val sync = SyncServer(21951)
        sync.register(3, "201700", "SEB")
        // The expected name set has no OLD and no VAL, so this channel's entry with another era id
        // and the channel-4 entry must both be left out.
        sync.register(3, "201722", "MAX")
        sync.register(3, "198006", "OLD")
        sync.register(4, "201715", "VAL")
        val port = 21014
        val (app, stage) = FxSupport.start(port, linkServer, "<linkDriver>False</linkDriver>" to "<linkDriver>True</linkDriver>",
                "<linkCh>1</linkCh>" to "<linkCh>3</linkCh>")
        try {
            val game = GameSession(24, 3, 9, 0.1f)
            val names = { FxSupport.fx { app.controller.tableTiming.rows.take(8).map { it[2].text }.toSet() } }
            val end = System.nanoTime() + 20_000_000_000L
            // Sends bursts of 20 packets at 100 per second until both linked names show or 20 s
            // pass, so a timeout is reported by the assertion below.
            while (!names().containsAll(listOf("SEB", "MAX")) && System.nanoTime() < end) FxSupport.send(port, game, 20, 100)
            assertEquals(setOf("YOU", "SEB", "MAX", "BOT", "RAI", "RIC", "PER", "ALO"), names())
            // The program registers the player's own short name on the channel under id 201709.
            assertEquals("YOU", sync.channels[3]!!["201709"])
            FxSupport.fx {
                assertEquals(setOf("YOU", "SEB", "MAX", "BOT", "RAI", "RIC", "PER", "ALO"), app.controller.tableTrackPos.rows.take(8).map { it[1].text }.toSet())
            }
        } finally {
            FxSupport.stop(app, stage)
            sync.stop()
        }
    }

    @Test
    fun withLinkDriverOffTheLinkButtonSendsNothing() {
        val sync = SyncServer(21952)
        val port = 21015
        val (app, stage) = FxSupport.start(port, linkServer.first to linkServer.second.replace("21951", "21952"))
        try {
            FxSupport.send(port, GameSession(24, 3, 9, 0.1f), 100)
            FxSupport.click(app.controller.btnLink)
            // There is no change to wait for when nothing should happen, so any request gets two
            // seconds to arrive before the count is read.
            Thread.sleep(2000)
            assertEquals(0, sync.requests)
        } finally {
            FxSupport.stop(app, stage)
            sync.stop()
        }
    }
}
