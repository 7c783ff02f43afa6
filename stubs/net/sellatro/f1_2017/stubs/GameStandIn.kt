/*
 * Stand-in for the game F1 2017, which cannot run here. It simulates a session of its own (cars of
 * different pace on one track, laps, sectors, a pit stop, the player's telemetry) and sends one
 * 1289-byte packet per frame, in the layout that TelemetryParser.parseData reads, to a UDP port.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=net.sellatro.f1_2017.stubs.GameStandInKt -Dexec.args="127.0.0.1 20777 24 R"
 * Arguments: host port [track id] [session R|Q|P] [laps] [packets a second] [seconds a packet]
 */
package net.sellatro.f1_2017.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

// Track lengths in metres, by the track ids of data.xml
val trackLengths = floatArrayOf(5303f, 5543f, 5451f, 5412f, 4655f, 3337f, 4361f, 5891f, 4574f, 4381f, 7004f, 5793f,
        5065f, 5807f, 5554f, 5513f, 4309f, 4318f, 5848f, 4304f, 6003f, 3543f, 2979f, 3702f, 2243f)

// driver id, team id (era 2017) of the simulated cars; car 0 is the player
val entries = arrayOf(9 to 4, 0 to 1, 22 to 0, 15 to 4, 6 to 1, 16 to 0, 5 to 6, 2 to 2)

class SimCar(val driverId: Int, val teamId: Int, val basePace: Float, start: Float) {
    var pace = basePace
    var lapDistance = start
    var lap = 1
    var lapTime = 0f
    var lastLapTime = 0f
    var bestLapTime = 0f
    var sector1Time = 0f
    var sector2Time = 0f
    var sector = 0
    var inPits = 0
    var pitWait = 0f
    var tyre = 2
    var invalid = 0
    var penalties = 0
    var speed = 0f
    var position = 0
    val total get() = (lap - 1) * 100000f + lapDistance
}

class GameSession(val trackId: Int, val sessionType: Int, val totalLaps: Int, val dt: Float) {
    val length = trackLengths[trackId]
    val cars = entries.mapIndexed { i, (d, t) -> SimCar(d, t, 1f + 0.012f * ((i * 3) % entries.size), 20f + 10f * (entries.size - i)) }
    var pitCar = cars[3]
    val random = Random(trackId * 10L + sessionType)
    var time = 0f
    var fuel = 30f
    var throttle = 0f
    var brake = 0f
    var steer = 0f
    var wear = 0f
    var brakeTemp = 300f

    // speed along the lap: fast on the straights, slow in the corners, about 200 km/h on average
    fun speedAt(d: Float, car: SimCar): Float {
        val x = d / length * 2 * Math.PI * 3
        return ((56 + 22 * Math.sin(x)) / car.pace).toFloat()
    }

    fun step() {
        time += dt
        for (car in cars) move(car)
        val order = if (sessionType == 3) cars.sortedByDescending { it.total }
                    else cars.sortedWith(compareBy({ if (it.bestLapTime > 0) it.bestLapTime else Float.MAX_VALUE }, { -it.total }))
        order.forEachIndexed { i, c -> c.position = i + 1 }
        val player = cars[0]
        val v0 = player.speed
        player.speed = if (player.inPits == 2) 0f else speedAt(player.lapDistance, player)
        throttle = if (player.speed >= v0) 1f else 0.3f
        brake = if (player.speed < v0 - 0.05f) 0.8f else 0f
        steer = (Math.cos(player.lapDistance / length * 2 * Math.PI * 3) * 0.4).toFloat()
        brakeTemp = (brakeTemp + if (brake > 0) 300 * dt else -(brakeTemp - 300) * dt).coerceIn(300f, 1000f)
        fuel = 30f - ((player.lap - 1) * length + player.lapDistance) * 0.0004f
        wear += player.speed * dt * 0.00005f
    }

    fun move(car: SimCar) {
        if (car.pitWait > 0) {
            car.pitWait -= dt
            car.speed = 0f
            if (car.pitWait <= 0) { car.inPits = 1; car.tyre = 3 }
            car.lapTime += dt
            return
        }
        if (sessionType == 3 && car.lap > totalLaps) { car.speed = 0f; return }
        car.speed = speedAt(car.lapDistance, car) * (if (car.inPits == 1) 0.5f else 1f)
        val before = car.lapDistance
        car.lapDistance += car.speed * dt
        car.lapTime += dt
        // the pit car stops on lap 2: pit lane over the last 300 m, the box at the line, the lane again after it
        if (car === pitCar && car.lap == 2 && car.inPits == 0 && car.lapDistance > length - 300) car.inPits = 1
        if (car.sector == 0 && car.lapDistance >= length / 3) { car.sector = 1; car.sector1Time = car.lapTime }
        if (car.sector == 1 && car.lapDistance >= length * 2 / 3) { car.sector = 2; car.sector2Time = car.lapTime - car.sector1Time }
        if (car.lap == 2 && car === cars[4] && before < length / 2 && car.lapDistance >= length / 2) car.invalid = 1
        if (car.lap == 2 && car === cars[5] && before < length / 2 && car.lapDistance >= length / 2) car.penalties = 5
        if (car.lapDistance >= length) {
            val over = (car.lapDistance - length) / car.speed
            car.lastLapTime = car.lapTime - over
            if (car.invalid == 0 && (car.bestLapTime == 0f || car.lastLapTime < car.bestLapTime)) car.bestLapTime = car.lastLapTime
            car.lapDistance -= length
            car.lapTime = over
            car.lap++
            car.sector = 0
            car.sector1Time = 0f
            car.sector2Time = 0f
            car.invalid = 0
            car.pace = car.basePace * (0.995f + 0.01f * random.nextFloat())
            if (car.inPits == 1 && car.lap == 3 && car.tyre == 2) { car.inPits = 2; car.pitWait = 3f }
        }
        if (car.inPits == 1 && car.tyre == 3 && car.lapDistance > 300) car.inPits = 0
    }

    fun packet(): ByteArray {
        val p = cars[0]
        val bb = ByteBuffer.allocate(1289).order(ByteOrder.LITTLE_ENDIAN)
        val a = p.lapDistance / length * 2 * Math.PI
        val gear = 1 + (p.speed * 3.6f / 45).toInt().coerceAtMost(7)
        val rpm = 4000f + (p.speed * 3.6f % 45) * 200
        val f = { v: Number -> bb.putFloat(v.toFloat()); Unit }
        listOf(time, p.lapTime, p.lapDistance, (p.lap - 1) * length + p.lapDistance).forEach(f)
        listOf(1000 * Math.cos(a), 0, 1000 * Math.sin(a), p.speed, 0, 0, p.speed, 0, 0, 0, 0, 0, 1).forEach(f)
        repeat(8) { f(0.01f) }
        repeat(4) { f(p.speed) }
        listOf(throttle, steer, brake, 0, gear, steer * 2, throttle - brake, p.lap - 1, rpm, 0, p.position, 0, 0,
               if (p.speed > 65) 1 else 0, 0, 0, fuel, 105, p.inPits, p.sector, p.sector1Time, p.sector2Time).forEach(f)
        repeat(4) { f(brakeTemp) }
        listOf(21.5, 21.5, 23.0, 23.0, 0, totalLaps, length, p.lastLapTime, 12500, 4000, 8, sessionType,
               1, trackId, 0, 2017, 95 + wear * 10, 0, 0, 0, 0).forEach(f)
        val tyreTemp = (85 + wear * 20).toInt()
        listOf(tyreTemp, tyreTemp, tyreTemp + 5, tyreTemp + 5).forEach { bb.put(it.toByte()) }
        repeat(4) { bb.put(wear.toInt().toByte()) }
        listOf(p.tyre, 56, 1, p.invalid).forEach { bb.put(it.toByte()) }
        repeat(4) { bb.put(wear.toInt().toByte()) }
        listOf(0, 0, 0, 0, 0, 0, if (p.inPits > 0) 1 else 0, 50).forEach { bb.put(it.toByte()) }
        bb.putFloat(if (sessionType == 3) 0f else 3600f - time)
        listOf(50, 0, 0, cars.size, 0).forEach { bb.put(it.toByte()) }
        for (i in 0 until 20) {
            val c = cars.getOrNull(i)
            if (c == null) { bb.position(bb.position() + 45); continue }
            val ca = c.lapDistance / length * 2 * Math.PI
            listOf(1000 * Math.cos(ca), 0, 1000 * Math.sin(ca), c.lastLapTime, c.lapTime, c.bestLapTime,
                   c.sector1Time, c.sector2Time, c.lapDistance).forEach(f)
            listOf(c.driverId, c.teamId, c.position, c.lap, c.tyre, c.inPits, c.sector, c.invalid, c.penalties).forEach { bb.put(it.toByte()) }
        }
        repeat(13) { f(0f) }
        return bb.array()
    }
}

fun main(args: Array<String>) {
    val address = InetAddress.getByName(args[0])
    val port = args[1].toInt()
    val track = args.getOrNull(2)?.toInt() ?: 24
    val session = when (args.getOrNull(3) ?: "R") { "P" -> 1; "Q" -> 2; else -> 3 }
    val laps = args.getOrNull(4)?.toInt() ?: 5
    val rate = args.getOrNull(5)?.toDouble() ?: 60.0
    val dt = args.getOrNull(6)?.toFloat() ?: (1f / 60)
    val game = GameSession(track, session, laps, dt)
    DatagramSocket().use { socket ->
        val wait = (1000 / rate).toLong()
        while (true) {
            game.step()
            val data = game.packet()
            socket.send(DatagramPacket(data, data.size, address, port))
            Thread.sleep(wait)
        }
    }
}
