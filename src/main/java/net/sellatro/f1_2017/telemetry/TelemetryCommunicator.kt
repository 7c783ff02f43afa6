/*
 * Receives fixed-size UDP telemetry datagrams on one port into a shared buffer and forwards
 * payloads to a list of relay targets. setRelay rebuilds the parallel sendSocket and sendPacket
 * lists, which relay indexes together. relay queues data and starts a draining thread only when
 * relayStat shows none running. That thread sends each full-size payload to every target and paces
 * rounds to about one millisecond. abort and close unblock a waiting receive by sending a datagram
 * to the listening port itself.
 */
package net.sellatro.f1_2017.telemetry

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.sellatro.f1_2017.lib.Debugger
import net.sellatro.f1_2017.lib.Performance
import net.sellatro.f1_2017.lib.SynchronizedBuffer

class TelemetryCommunicator @Throws(SocketException::class) constructor(val packetSize: Int, val listenPort: Int) {

    val recSocket: DatagramSocket
    /**
     * Index i of sendSocket and sendPacket belongs to the same target; both lists are filled and
     * cleared together.
     */
    var sendSocket: ArrayList<DatagramSocket> = ArrayList()
    var sendPacket: ArrayList<DatagramPacket> = ArrayList()
    var relayAddrs: ArrayList<InetAddress> = ArrayList()
    var relayPorts: ArrayList<Int> = ArrayList()

    val recData: SynchronizedBuffer = SynchronizedBuffer()
    private val relayData: SynchronizedBuffer = SynchronizedBuffer()

    var exitCmd = "Abort".toByteArray()


    init {
        // Binding happens at construction, so a port already in use makes the constructor throw
        // SocketException.
        recSocket = DatagramSocket(listenPort)
    }

    @Throws(SocketException::class, UnknownHostException::class)
    fun setRelay(addrs: ArrayList<String>, ports: ArrayList<Int>) {
        // Existing targets are dropped first, so mismatched list sizes leave no targets at all.
        closeSend()

        if (addrs.size == ports.size) {
            for (i in 0 until addrs.size) {
                // Ports outside 1025..65534 are skipped silently, so fewer targets than addresses
                // may result.
                if (1024 < ports[i] && ports[i] < 65535) {
                    val address = InetAddress.getByName(addrs[i])
                    val dgSocket = DatagramSocket()
                    // Requests room for eight packets, e.g. 8000 bytes when packetSize is 1000.
                    dgSocket.sendBufferSize = packetSize * 8
                    dgSocket.connect(address, ports[i])
                    sendSocket.add(dgSocket)
                    // The packet is addressed once here; relay only swaps its payload.
                    val dgPacket = DatagramPacket(ByteArray(packetSize), packetSize, dgSocket.getRemoteSocketAddress())
                    sendPacket.add(dgPacket)
                }
            }
        }
    }

    fun abort() {
        val localhost = InetAddress.getByName("localhost")
        val cmdPacket = DatagramPacket(exitCmd, exitCmd.size, localhost, listenPort)
        DatagramSocket().use { localSocket -> localSocket.send(cmdPacket) }
    }

    fun close() {
        // abort runs before recSocket closes, so the exit datagram goes out while the port is
        // still open.
        abort()
        recSocket.close()
        closeSend()
    }

    fun closeSend() {
        for (socket in sendSocket) {
            socket.disconnect()
            socket.close()
        }
        sendSocket.clear()
        sendSocket.trimToSize()
        sendPacket.clear()
        sendPacket.trimToSize()
    }

    @Throws(IOException::class)
    fun receive() {
        // Each call allocates its own array, so a stored array is not reused by the next receive.
        val buf = ByteArray(packetSize)
        val packet = DatagramPacket(buf, buf.size)
        recSocket.receive(packet)

        // A datagram longer than packetSize is truncated to it and still accepted; shorter ones
        // are dropped.
        if (packet.length == packetSize) {
            recData.add(packet.data)
        } else if (Arrays.equals(packet.data, exitCmd)) {
            // ignore break signal
        } else {
            // ignore incomplete packet
        }
    }

    var statReady = 0
        private set
    val statWait = 1
    /**
     * Holds statWait while a draining thread runs, so relay calls in that time only queue data.
     */
    var relayStat = statReady
    var skipCnt = 0

    val performance = Performance(1215752192L)
    val performance2 = Performance(1215752192L)


    fun relay(data: ByteArray) {
        // With no targets, data is not even queued.
        if (sendSocket.size <= 0) return

        relayData.add(data)

        if (relayStat == statReady) {
            relayStat = statWait
            thread {
                // The thread ends only once relayData is empty.
                while (relayData.size() > 0) {
                    // take data from buffer
                    val rd = relayData.get()

                    // send data to client sockets
                    if (rd.size == packetSize) {
                        // throttle sending data at about 1ms
                        val stime = System.nanoTime()
                        for (i in 0 until sendSocket.size) {

                            // set packet payload
                            performance.timeStart()
                            sendPacket[i].setData(rd, 0, rd.size)
                            performance.timeEnd()

                            // send data (a target that is not listening answers port unreachable: the others go on)
                            performance2.timeStart()
                            try {
                                sendSocket[i].send(sendPacket[i])
                            } catch (e: IOException) { }
                            performance2.timeEnd()

                            // When the summed maxima reach 1000000, both are logged and cleared,
                            // so the next report covers only later sends.
                            if (performance.timeMax + performance2.timeMax >= 1000000) {
                                Debugger("telemetry").logInfo(this.javaClass.canonicalName,
                                        String.format("relay buffer = %d: Pmax = %d, Pavg = %d, Smax = %d, Savg = %d",
                                                relayData.size(),
                                                performance.timeMax(),
                                                performance.timeAverage(),
                                                performance2.timeMax(),
                                                performance2.timeAverage()))
                                performance.timeClear()
                                performance2.timeClear()
                            }
                        }

                        // throttling send interval
                        val waitTime = TimeUnit.MILLISECONDS.toNanos(1) - (System.nanoTime() - stime)
                        // Example: if a round took 300000 ns, waitTime is 1000000 − 300000 =
                        // 700000 ns of sleep; a slower round gets none.
                        if (waitTime > 0) TimeUnit.NANOSECONDS.sleep(waitTime)
                    }
                }
                // Resetting lets the next relay call start a new thread.
                relayStat = statReady
            }
        }
    }

}
