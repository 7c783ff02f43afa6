/*
 * Covers the program's two outbound links. The UDP relay forwards each received telemetry packet
 * to the configured targets. The view server serves ViewData objects to ViewDataCommunicator
 * clients over a TCP object stream. The relay tests collect what arrives with Listener. The server
 * tests check that a viewer gets data matching the timing table, that a wrong answer or an object
 * of an unexpected class makes the server drop the connection and wait again, and that a ViewData
 * sent twice carries its state at each send.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.EOFException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import net.sellatro.f1_2017.nekometlin.view.ViewData
import net.sellatro.f1_2017.nekometlin.view.ViewDataCommunicator
import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.telemetry.TelemetryCommunicator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RelayViewServerTest {
    // A UDP listener on this machine that keeps what it receives
    class Listener(port: Int) : AutoCloseable {
        /**
         * Bound to loopback; the 1.5 s timeout is how received() knows nothing more is coming.
         */
        val socket = DatagramSocket(port, InetAddress.getLoopbackAddress()).apply { soTimeout = 1500 }
        /**
         * Drains until no packet arrives for 1.5 s, so call it only after sending has stopped.
         */
        fun received(): List<ByteArray> {
            val got = ArrayList<ByteArray>()
            try {
                while (true) {
                    val p = DatagramPacket(ByteArray(2000), 2000)
                    socket.receive(p)
                    // copyOf trims the 2000-byte buffer to the received length, so packets compare
                    // byte for byte.
                    got.add(p.data.copyOf(p.length))
                }
            } catch (e: SocketTimeoutException) { }
            return got
        }
        override fun close() = socket.close()
    }

    @Test
    fun everyPacketIsRelayedUnchangedToEachTargetAndSavedTargetsReplaceThem() {
        val port = 21011
        // Two targets, one given by IP and one by host name, both must receive.
        val (app, stage) = FxSupport.start(port, "<relay>False</relay>" to "<relay>True</relay>",
                "<target id=\"1\"/>" to "<target id=\"1\">127.0.0.1:21931</target>", "<target id=\"2\"/>" to "<target id=\"2\">localhost:21932</target>")
        try {
            Listener(21931).use { one -> Listener(21932).use { two ->
                val sent = ArrayList<ByteArray>()
                val game = GameSession(24, 3, 5, 0.1f)
                DatagramSocket().use { socket ->
                    repeat(60) {
                        game.step()
                        sent.add(game.packet())
                        socket.send(DatagramPacket(sent.last(), 1289, InetAddress.getLoopbackAddress(), port))
                        Thread.sleep(5)
                    }
                }
                for (got in listOf(one.received(), two.received())) {
                    // More than 50 of 60 allows for some loss, and each packet received must equal
                    // some packet sent.
                    assertTrue(got.size > 50, "${got.size}")
                    assertTrue(got.all { g -> sent.any { it.contentEquals(g) } })
                }
            } }
            Listener(21933).use { three -> Listener(21931).use { one ->
                FxSupport.fx {
                    val c = app.controller
                    // BAD is dropped on save and the second target moves up into slot 1, so 21933
                    // must receive and 21931 must get nothing.
                    c.settingsTextRelay1.text = "BAD:21931"
                    c.settingsTextRelay2.text = "127.0.0.1:21933"
                    c.settingsBtnSave.fire()
                    assertEquals("127.0.0.1:21933", c.settingsTextRelay1.text)
                }
                FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 30, 100)
                assertTrue(three.received().size > 20)
                assertEquals(0, one.received().size)
            } }
        } finally {
            FxSupport.stop(app, stage)
        }
    }

    @Test
    fun aTargetThatIsNotListeningStopsTheRelayToNoOtherTarget() {
        val com = TelemetryCommunicator(1289, 21016)
        try {
            Listener(21935).use { listening ->
                com.setRelay(arrayListOf("127.0.0.1", "127.0.0.1"), arrayListOf(21934, 21935))
                val game = GameSession(24, 3, 5, 0.1f)
                repeat(60) {
                    game.step()
                    com.relay(game.packet())
                    Thread.sleep(5)
                }
                assertEquals(60, listening.received().size)
            }
        } finally {
            com.close()
        }
    }

    @Test
    fun relayPortsOutside1025To65534AreIgnored() {
        val com = TelemetryCommunicator(1289, 21012)
        try {
            // Each bound is paired with the value just outside it: only 1025 and 65534 get a send
            // socket.
            com.setRelay(arrayListOf("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1"), arrayListOf(1024, 1025, 65534, 65535))
            assertEquals(listOf(1025, 65534), com.sendSocket.map { it.port })
        } finally {
            com.close()
        }
    }

    @Test
    fun aViewerReceivesTheViewDataAndAnyOtherAnswerOrAFaultClosesItsConnection() {
        val port = 21013
        val (app, stage) = FxSupport.start(port, "<server/>" to "<server>127.0.0.1:21920</server>")
        try {
            // Waits until the server is waiting for a client before connecting.
            FxSupport.waitFor { app.ms.coms.stat == app.ms.coms.statWait }
            val viewer = ViewDataCommunicator()
            viewer.client("127.0.0.1", 21920)
            FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 300)
            // Only the second ViewData received is checked against the track name and the timing
            // table.
            viewer.get()
            val vd = viewer.get()
            assertEquals("Suzuka Short", vd.trackName)
            FxSupport.fx {
                val rows = app.controller.tableTiming.rows
                assertEquals(vd.tt.map { it.driverNameShort }, rows.take(vd.tt.size).map { it[2].text })
            }
            // Closing the viewer side abruptly; the packets sent next give the server something to
            // send, so it notices and returns to waiting.
            viewer.socket.close()
            FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 100)
            FxSupport.waitFor { app.ms.coms.stat == app.ms.coms.statWait }

            Socket("127.0.0.1", 21920).use { raw ->
                val out = ObjectOutputStream(raw.getOutputStream())
                val input = ObjectInputStream(raw.getInputStream())
                // The command is followed by an Int in place of the expected answer, so the server
                // must close the stream, and the read ends with EOF.
                out.writeObject(viewer.comNew)
                out.writeObject(5)
                out.flush()
                FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 100)
                assertThrows(EOFException::class.java) { input.readObject() }
            }
            FxSupport.waitFor { app.ms.coms.stat == app.ms.coms.statWait }

            // an object of another class than the commands' is refused as it is read
            Socket("127.0.0.1", 21920).use { raw ->
                raw.soTimeout = 5000
                val out = ObjectOutputStream(raw.getOutputStream())
                val input = ObjectInputStream(raw.getInputStream())
                // A Long is not a command object, so the server closes before sending anything.
                out.writeObject(0L)
                out.flush()
                assertThrows(EOFException::class.java) { input.readObject() }
            }
            FxSupport.waitFor { app.ms.coms.stat == app.ms.coms.statWait }
            // After both faults a proper client must still be served.
            val again = ViewDataCommunicator()
            again.client("127.0.0.1", 21920)
            FxSupport.send(port, GameSession(24, 3, 5, 0.1f), 100)
            assertEquals("Suzuka Short", again.get().trackName)
            again.close(again.statClose)
        } finally {
            FxSupport.stop(app, stage)
        }
    }

    @Test
    fun aViewDataSentAgainArrivesWithWhatItHoldsThen() {
        val server = ViewDataCommunicator()
        server.server(21921)
        val viewer = ViewDataCommunicator()
        try {
            viewer.client("127.0.0.1", 21921)
            FxSupport.waitFor { server.stat == server.statActive }
            val vd = ViewData()
            for (track in listOf("Monza", "Suzuka")) {
                vd.trackName = track
                // With Java object streams, writing the same instance again normally sends only a
                // back-reference, so this checks that the viewer sees the new track name each
                // time.
                server.send(vd)
                assertEquals(track, viewer.get().trackName)
                // The next send must wait until the server is active again.
                FxSupport.waitFor { server.stat == server.statActive }
            }
        } finally {
            viewer.close(viewer.statClose)
            server.close(server.statClose)
        }
    }
}
