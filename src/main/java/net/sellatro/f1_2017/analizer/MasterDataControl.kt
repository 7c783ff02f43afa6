/*
 * Holds the control state that the analysis stages share: a stage marker, a telemetry linker, CSV
 * writers, checkpoint and lap counters, a message buffer and a log file name. startSession builds
 * a session id from the current timestamp, the track and the first character of the session name,
 * then derives the log file name from that id. sync busy-waits until another thread sets stage to
 * the requested value.
 */
package net.sellatro.f1_2017.analizer

import java.util.concurrent.TimeUnit

import net.sellatro.f1_2017.lib.Debugger
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.lib.MessageBuffer
import net.sellatro.f1_2017.lib.Performance
import net.sellatro.f1_2017.telemetry.Linker

class MasterDataControl {
    val stageStart = 0
    val stageData = 1
    val stageScreen = 2

    val linker : Linker = Linker()
    lateinit var csvTA : CsvForTelemetryApp
    val csvCL : CsvCompareList = CsvCompareList()
    lateinit var debugger : Debugger
    var checkPointDistance : Float = 0.0f
    var interval_count  : Int = 0
    var restart : Boolean = false
    var flagInit : Boolean = false
    var sid : String = ""
    var lapDown : Int = 0

    var msgbuf: MessageBuffer = MessageBuffer()
    var logFile : String = ""

    /**
     * Starts at stageData, so sync(stageData) returns at once until something changes stage.
     */
    var stage = stageData
    var ddIdx = 0
    var performance = Performance(TimeUnit.MILLISECONDS.toNanos(1000))

    /**
     * Resets only the counters, the flags and the buffer; sid, logFile, stage and ddIdx keep their
     * values.
     */
    fun init(){
        checkPointDistance = 0.0f
        interval_count = 0
        restart = false
        flagInit = false
        lapDown = 0
        msgbuf.clear()
    }

    fun startSession(track : String, session : String, pci : Int){
        // The session name must be non-empty, or substring(0, 1) throws.
        sid = String.format("%s_%s_%s", Funcs.getDateStr("yyyyMMddHHmmss"), track, session.substring(0, 1))
        logFile = String.format("%s.dat", sid)
        ddIdx = pci
    }

    fun sync(tgt: Int) {
        while (stage != tgt) {
            // Polls every 100 microseconds; the loop has no timeout.
            TimeUnit.MICROSECONDS.sleep(100)
        }
    }
}
