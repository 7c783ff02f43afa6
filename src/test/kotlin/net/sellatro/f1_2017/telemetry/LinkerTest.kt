package net.sellatro.f1_2017.telemetry

import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.stubs.SyncServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinkerTest {
    @Test
    fun aNameThatIsNotEchoedBackFailsTheLink() {
        val sync = SyncServer(21953)
        try {
            val tp = TelemetryParser()
            tp.parseData(GameSession(24, 3, 5, 0.1f).apply { step() }.packet())
            val linker = Linker()
            linker.server = "http://127.0.0.1:21953/F1-2017/sync/"
            linker.link(2, "ab", tp.td)
            val end = System.nanoTime() + 10_000_000_000L
            while (linker.linkStatus == linker.statSendWait && System.nanoTime() < end) Thread.sleep(100)
            assertEquals(linker.statSendFailed, linker.linkStatus)
            assertEquals(3, sync.requests)
            assertEquals(0, linker.channelList.size)
        } finally {
            sync.stop()
        }
    }
}
