/*
 * Runs Linker against a local SyncServer, each test on its own port, with player data parsed from
 * one step of a simulated race. The tests poll linkStatus with waitWhile until it leaves a waiting
 * state or a time limit passes. They then check the final status, the server's request count and
 * the channel and driver lists.
 */
package net.sellatro.f1_2017.telemetry

import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.stubs.SyncServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinkerTest {
    /**
     * One step of a session of type 3 on track 24 is enough to fill tp.td, which is all that link
     * is given.
     */
    val tp = TelemetryParser().apply { parseData(GameSession(24, 3, 5, 0.1f).apply { step() }.packet()) }

    fun linker(port: Int) = Linker().apply { server = "http://127.0.0.1:$port/F1-2017/sync/" }

    /**
     * Checks every 100 ms and returns once check is false or the seconds have passed; a timeout
     * does not fail by itself, so the assertions that follow catch a status that never changed.
     */
    fun waitWhile(seconds: Int, check: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (check() && System.nanoTime() < end) Thread.sleep(100)
    }

    @Test
    fun aNameThatIsNotEchoedBackFailsTheLink() {
        val sync = SyncServer(21953)
        try {
            val linker = linker(21953)
            // "ab" does not match the server's three-character [0-9A-Z] rule, so it is never
            // stored and never appears in the page the server answers.
            linker.link(2, "ab", tp.td)
            waitWhile(10) { linker.linkStatus == linker.statSendWait }
            assertEquals(linker.statSendFailed, linker.linkStatus)
            assertEquals(3, sync.requests)
            assertEquals(0, linker.channelList.size)
        } finally {
            sync.stop()
        }
    }

    @Test
    fun aServerThatRefusesTheConnectionFailsTheSendOrTheDownload() {
        val sync = SyncServer(21954)
        // Nothing listens on 21955, so that link is refused at once; the other linker first
        // reaches the download wait and only then loses its server when sync.stop runs.
        val refused = linker(21955)
        refused.link(2, "ABC", tp.td)
        val download = linker(21954)
        download.link(2, "ABC", tp.td)
        waitWhile(10) { download.linkStatus != download.statDownloadWait }
        sync.stop()
        waitWhile(30) { download.linkStatus == download.statDownloadWait || refused.linkStatus == refused.statSendWait }
        assertEquals(refused.statSendFailed, refused.linkStatus)
        assertEquals(download.statDownloadFailed, download.linkStatus)
    }

    @Test
    fun aChangedTableReplacesTheOneDownloadedBefore() {
        val sync = SyncServer(21956)
        try {
            sync.register(3, "201700", "SEB")
            val linker = linker(21956)
            linker.link(4, "ABC", tp.td)
            waitWhile(15) { linker.linkStatus != linker.statDownloadSucceed }
            assertEquals(listOf(3, 4), linker.channelList)
            sync.register(3, "201700", "VET")
            // the download goes on every few seconds
            waitWhile(15) { linker.driverList.none { "201700,VET" in it } }
            assertEquals(listOf(3, 4), linker.channelList)
            assertEquals(listOf(listOf("201700,VET"), listOf("201709,ABC")), linker.driverList)
        } finally {
            sync.stop()
        }
    }
}
