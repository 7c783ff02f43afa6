/*
 * Reads fixed-size 1289-byte telemetry packets either from a network communicator or from a
 * recorded file, and decodes each one field by field into the shared TelemetryData object td.
 * parse() handles one packet per call: useDataFile picks the source, then the packet is relayed,
 * optionally recorded, and decoded by parseData, which passes each car's block to parseCarData.
 * Recording first fills logBuffer with 3600 packets; on the packet after that, openLog appends
 * them to the file, and from then on packets go through writeBuffer and writeLog. init (or the
 * port constructor) must run before parse or fromFile, because com is lateinit. close releases the
 * log, the data file and the communicator.
 */
package net.sellatro.f1_2017.telemetry

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.toUInt

class TelemetryParser() {
    val packetSize = 1289
    val listenPort = 20777
    /**
     * 1289 * 60 * 60 = 4,640,400 bytes, which holds exactly 3600 packets; the same size sets both
     * the pre-log buffer and each chunk read from a replay file.
     */
    val bufferSize = (packetSize * 60) * 60

    /**
     * Holds one packet at a time while parseData reads it; its capacity is exactly one packet.
     */
    val bb = ByteBuffer.allocate(packetSize)
    var td = TelemetryData()
    lateinit var com: TelemetryCommunicator

    var writer: BufferedOutputStream? = null
    /**
     * Number of writeLog calls between flushes; writeCount counts up to it and is then reset.
     */
    var flushCount: Int = 0
    var writeCount: Int = 0

    var isLog: Boolean = false
    var isLogActive: Boolean = false
    lateinit var logFile: File
    lateinit var reader: DataInputStream

    val logBuffer : ByteBuffer = ByteBuffer.allocate(bufferSize)
    val writeBuffer : ByteBuffer = ByteBuffer.allocate(packetSize)

    var fileBuffer: ByteArray = ByteArray(bufferSize)
    /**
     * sizeFileBuffer is how many bytes the last read returned, and idxFileBuffer is the start of
     * the next unread packet inside fileBuffer.
     */
    var sizeFileBuffer : Int = 0
    var idxFileBuffer : Int = 0

    var useDataFile = false

    init {
        bb.order(ByteOrder.LITTLE_ENDIAN) // UDPパケットがLITTLE ENDIAN
        logBuffer.order(ByteOrder.LITTLE_ENDIAN)
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN)
    }

    @Throws(SocketException::class)
    constructor(port: Int) : this() {
        init(port)
    }

    var isWait = false
    var isValid = false

    @Throws(SocketException::class)
    fun init(port: Int) {
        // Both bounds are exclusive, so only 1025 to 65534 is used as given; for example 1024 or
        // 65535 falls back to 20777.
        if(1024 < port && port < 65535){
            com = TelemetryCommunicator(packetSize, port)
        }else{
            com = TelemetryCommunicator(packetSize, listenPort)
        }
    }

    @Throws(FileSystemException::class)
    fun setLog(path: String, flush: Int) {
        // Ignored while recording is off or a file is being replayed, so call toggleLog(true)
        // first; giving the same path again keeps the old flushCount.
        if (isLog && !useDataFile) {
            if (this::logFile.isInitialized) {
                if (logFile.path.compareTo(path) != 0) {
                    closeLogFile()
                    flushCount = flush
                    logFile = File(path)
                }
            } else {
                flushCount = flush
                logFile = File(path)
            }
        }
    }

    @Throws(FileSystemException::class, FileNotFoundException::class)
    fun fromFile(file: File, speed: Double) {
        // A second call during replay is ignored. Aborting com stops network input, so parse only
        // reads from the file after this.
        if (!useDataFile) {
            td.dw.sd.waitMulti = speed

            reader = DataInputStream(BufferedInputStream(FileInputStream(file)))
            com.abort()
            useDataFile = true
        }
    }

    fun toggleLog(b: Boolean) {
        isLog = b
    }

    @Throws(IOException::class)
    fun openLog() {
        // Opens in append mode, so an existing file keeps its content; the 3600 buffered packets
        // are written first, then the buffers are reset for per-packet writes.
        var dir =logFile.absoluteFile.parentFile
        dir.mkdirs()
        writer = BufferedOutputStream(FileOutputStream(logFile, true))
        writer?.write(logBuffer.array())
        isLogActive = true
        logBuffer.clear()
        writeBuffer.clear()
    }

    @Throws(IOException::class)
    fun writeLog() {
        if (isLog && !useDataFile && isLogActive) {
            // The array's length is packetSize because of how it was allocated. With flushCount
            // 60, a flush happens on every 60th write.
            var arr = writeBuffer.array()
            if (arr.size == packetSize) {
                writer?.write(arr)
                writeBuffer.clear()
                writeCount++
                if (writeCount >= flushCount) {
                    writer?.flush()
                    writeCount = 0
                }
            }
        }
    }

    fun close(){
        closeLogFile()
        closeDataFile()

        if(this::com.isInitialized){
            com.close()
        }
    }

    fun closeLogFile() {
        // Resets the counters and buffers even when no writer was open, so the next recording
        // starts by filling logBuffer again.
        if (this::logFile.isInitialized && writer != null) {   // also when Save data was turned off since the file opened
            writer?.flush()     //保険-write周期とflush周期が一致する場合での終了では、end以前でflush
            writer?.close()
            writer = null
        }
        writeCount = 0
        isLogActive = false
        writeBuffer.clear()
        logBuffer.clear()
    }

    fun closeDataFile() {
        if (useDataFile) {
            // Resetting both indices makes the next replay read a fresh chunk instead of leftover
            // bytes.
            idxFileBuffer = 0
            sizeFileBuffer = 0
            reader.close()
            useDataFile = false
        }
    }

    var isAbortDataFile = false
    @Throws(Exception::class)
    fun parse(): Boolean {
        var ret = false
        lateinit var c_data: ByteArray
        var c_size: Int
        // isWait stays true while one packet is fetched and decoded; isValid turns true only when
        // a full packet was decoded.
        isWait = true
        isValid = false

        if (useDataFile) {
            td.dw.sleep()
            // A new chunk is read only when the current one is used up; at end of stream read
            // returns -1, which also leads to the end branch below.
            if (sizeFileBuffer - idxFileBuffer <= 0) {
                fileBuffer = ByteArray(bufferSize)
                sizeFileBuffer= reader.read(fileBuffer)
                idxFileBuffer = 0
            }
            // データ終端:
            if (sizeFileBuffer - idxFileBuffer < packetSize) {
                // A remainder shorter than one packet ends the replay, and the leftover bytes are
                // dropped.
                c_size = 0
                closeDataFile()
            } else {
                c_data = (fileBuffer.copyOfRange(idxFileBuffer, idxFileBuffer + packetSize)).clone()
                c_size = c_data.size
                idxFileBuffer += packetSize
            }
            // Lets another caller stop a replay; the check runs after the packet is taken, so that
            // packet is still decoded.
            if (isAbortDataFile) {
                closeDataFile()
            }
        } else {
            com.receive()
            c_data = com.recData.get()
            c_size = c_data.size
        }

        // Only packets of exactly packetSize are used; anything else leaves td unchanged and parse
        // returns false.
        if (c_size == packetSize) {
            com.relay(c_data)

            if (isLog && !useDataFile) {
                if (!isLogActive) {
                    // While logBuffer has room, packets are stored there; the first packet that
                    // finds it full opens the file and goes into writeBuffer instead.
                    if (logBuffer.position() >= bufferSize) {
                        openLog()
                    } else {
                        logBuffer.put(c_data)
                    }
                }
                if (isLogActive) {
                    writeBuffer.put(c_data)
                }
            }
            parseData(c_data)

            td.rpos = td.getRPL()

            isValid = true
            ret = true
        }

        isWait = false
        return ret;
    }


    fun parseData(recData: ByteArray) {
        // put then flip sets the limit to 1289, and every read below moves the position, so the
        // read order must follow the packet layout; moving one read would shift every later field.
        bb.clear()
        bb.put(recData)
        bb.flip()

        td.dw.time = bb.float
        td.dp.lapTime = bb.float
        td.dp.lapDistance = bb.float
        td.dp.totalDistance = bb.float

        td.dp.x = bb.float
        td.dp.y = bb.float
        td.dp.z = bb.float

        td.dp.speed = bb.float

        td.dp.xv = bb.float
        td.dp.yv = bb.float
        td.dp.zv = bb.float

        td.dp.xr = bb.float
        td.dp.yr = bb.float
        td.dp.zr = bb.float

        td.dp.xd = bb.float
        td.dp.yd = bb.float
        td.dp.zd = bb.float

        td.dp.susp_pos = arrayOf(bb.float, bb.float, bb.float, bb.float)
        td.dp.susp_vel = arrayOf(bb.float, bb.float, bb.float, bb.float)
        td.dp.wheel_speed = arrayOf(bb.float, bb.float, bb.float, bb.float)

        td.dp.throttle = bb.float
        td.dp.steer = bb.float
        td.dp.brake = bb.float
        // These values come as floats and are cut to Int, for example 3.0f becomes 3.
        td.dp.clutch = bb.float.toInt()
        td.dp.gear = bb.float.toInt()

        td.dp.gforce_lat = bb.float
        td.dp.gforce_lon = bb.float
        td.dp.lap = bb.float

        td.dp.engineRate = bb.float
        td.dp.sli_pro_native_support = bb.float

        td.dp.car_position = bb.float.toInt()
        td.dp.kers_level = bb.float.toInt()
        td.dp.kers_max_level = bb.float.toInt()

        td.dp.drs = bb.float.toInt()
        td.dp.traction_control = bb.float
        td.dp.anti_lock_brakes = bb.float
        td.dp.fuel_in_tank = bb.float
        td.dp.fuel_capacity = bb.float

        td.dp.in_pits = bb.float.toInt()
        td.dp.sector = bb.float.toInt()
        td.dp.sector1_time = bb.float
        td.dp.sector2_time = bb.float

        td.dp.brakes_temp = arrayOf(bb.float, bb.float, bb.float, bb.float)
        td.dp.tyres_pressure = arrayOf(bb.float, bb.float, bb.float, bb.float)

        td.dp.team_info = bb.float
        td.dw.total_laps = bb.float.toInt()
        td.dw.track_size = bb.float

        td.dp.last_lap_time = bb.float
        td.dp.max_rpm = bb.float
        td.dp.idle_rpm = bb.float
        td.dp.max_gears = bb.float.toInt()
        td.dw.sessionType = bb.float.toInt()

        td.dp.drsAllowed = bb.float.toInt()
        td.dw.track_number = bb.float.toInt()
        td.dp.vehicleFIAFlags = bb.float.toInt()
        td.dw.era = bb.float.toInt()

        td.dp.engine_temperature = bb.float
        td.dp.gforce_vert = bb.float

        td.dp.ang_vel_x = bb.float
        td.dp.ang_vel_y = bb.float
        td.dp.ang_vel_z = bb.float

        // Byte.toInt sign-extends, so for the byte fields below a raw value of 0xC8 becomes -56.
        td.dp.tyres_temperature = arrayOf(bb.get().toUInt(), bb.get().toUInt(), bb.get().toUInt(), bb.get().toUInt())
        td.dp.tyres_wear = arrayOf(bb.get().toInt(), bb.get().toInt(), bb.get().toInt(), bb.get().toInt())

        td.dp.tyre_compound = bb.get().toInt()
        td.dp.front_brake_bias = bb.get().toInt()
        td.dp.fuel_mix = bb.get().toInt()

        td.dp.currentLapInvalid = bb.get().toInt()

        td.dp.tyres_damage = arrayOf(bb.get().toInt(), bb.get().toInt(), bb.get().toInt(), bb.get().toInt())
        td.dp.front_left_wing_damage = bb.get().toInt()
        td.dp.front_right_wing_damage = bb.get().toInt()
        td.dp.rear_wing_damage = bb.get().toInt()
        td.dp.engine_damage = bb.get().toInt()
        td.dp.gear_box_damage = bb.get().toInt()
        td.dp.exhaust_damage = bb.get().toInt()

        td.dp.pit_limiter_status = bb.get().toInt()
        td.dw.pit_speed_limit = bb.get().toInt()
        td.dw.session_time_left = bb.float
        td.dp.rev_lights_percent = bb.get().toInt()
        td.dp.is_spectating = bb.get().toInt()
        td.dp.spectator_car_index = bb.get().toInt()
        td.dw.num_cars = bb.get().toInt()
        td.dw.player_car_index = bb.get().toInt()

        // Car blocks are read one after another from the current buffer position, so the loop must
        // finish before the orientation fields that follow them.
        for (i in 0 until CommonConfig.carsMax) {
            parseCarData(i, td.dcl)
        }

        td.dp.yaw = bb.float
        td.dp.pitch = bb.float
        td.dp.roll = bb.float

        td.dp.x_local_velocity = bb.float
        td.dp.y_local_velocity = bb.float
        td.dp.z_local_velocity = bb.float

        td.dp.susp_acceleration = arrayOf(bb.float, bb.float, bb.float, bb.float)
        td.dp.ang_acc_x = bb.float
        td.dp.ang_acc_y = bb.float
        td.dp.ang_acc_z = bb.float
    }

    /**
     * Reads one car's 45-byte block, nine floats and then nine bytes, from bb's current position;
     * car must have an entry at index i.
     */
    fun parseCarData(i: Int, car: ArrayList<DataCar>) {
        car[i].worldPosition = arrayOf(bb.float, bb.float, bb.float)
        car[i].lastLapTime = bb.float
        car[i].currentLapTime = bb.float
        car[i].bestLapTime = bb.float

        car[i].sector1Time = bb.float
        car[i].sector2Time = bb.float
        car[i].lapDistance = bb.float

        car[i].driverId = bb.get().toInt()
        car[i].teamId = bb.get().toInt()
        car[i].carPosition = bb.get().toInt()
        car[i].currentLapNum = bb.get().toInt()
        car[i].tyreCompound = bb.get().toInt()

        car[i].inPits = bb.get().toInt()
        car[i].sector = bb.get().toInt()
        car[i].currentLapInvalid = bb.get().toInt()
        car[i].penalties = bb.get().toInt()
    }


}
