/*
 * Runs the core telemetry cycle and sends view data to a view server. Each exec call keeps calling
 * tp.parse for one frame interval. On valid data it resets the CSV comparison when the session
 * changes, and starts a new session and log on a restart. It then rebuilds core data and, when
 * stat is positive, calls makeViewData. The flags stat, isRestart, updateDD and ddIdx are shared
 * between exec, makeViewData and the inherited service state, and are read in that order within
 * one pass. viewServer starts or monitors the server whose host and port come from the settings.
 */
package net.sellatro.f1_2017.nekometlin

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import net.sellatro.f1_2017.analizer.MasterData
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.ViewData
import net.sellatro.f1_2017.telemetry.TelemetryParser

class CoreService(val md: MasterData, val tp: TelemetryParser, val xmlSettings: XMLSettings) :
        BaseService() {
    override var vd = ViewData()
    val vdm = ViewDataMaker(tp.td, md)
    /**
     * Expects "host:port"; any other number of colons yields a different size and leaves the view
     * server off.
     */
    val server = xmlSettings.getValue(xmlSettings.keyViewDataServerAddress).split(':')
    val fpsLimit = 15.0
    /**
     * 1E9 / 15 gives 66,666,666 ns, about 66.7 ms per exec call.
     */
    var fpsNano = (1E09 / fpsLimit).toLong()
    /**
     * 100,000,000 ns means view data is sent at most every 100 ms.
     */
    var sendNano: Long = 100000000
    var sendTime: Long = 0
    var dispTime: Long = System.nanoTime()
    var cnt = 0
    init {
        // Enables the view server only for a non-empty host and a port above 1024. For example,
        // "localhost:5000" enables it and "localhost:80" does not. A non-numeric port makes toInt
        // throw here.
        if (server.size == 2 && server[0].length > 0 && server[1].toInt() > 1024)
            viewServer = 1
    }
    override fun exec() {
        super.exec()
       dispTime = System.nanoTime()
       // The deadline is fixed at entry, so one exec call spends roughly fpsNano parsing, however
       // many packets arrive.
       while (dispTime + fpsNano > System.nanoTime())   {
            tp.parse()
            if (tp.isValid && tp.td.dw.era != 0 && tp.td.dw.track_size > 0) {
                val pci = tp.td.dw.player_car_index
                if (tp.td.dw.isChangeSession())
                    md.mdct.csvCL.init()
                val rd = tp.td.dcl[pci]
                if (tp.td.dw.isRestart(rd.currentLapNum)) {
                    // Polls every 500 µs until stat becomes nonzero, so a restart is not handled
                    // before the service has been started.
                    while (stat == 0)
                        TimeUnit.MICROSECONDS.sleep(500)
                    // Consumed by the next send in makeViewData, which marks that view data as a
                    // restart.
                    isRestart = true
                    md.startSession()
                    tp.toggleLog(xmlSettings.getValue(xmlSettings.keyToggleSaveData).toBoolean())
                    val s = String.format(AppConfig.logFilePathFormat, md.mdct.logFile)
                    tp.setLog(s, AppConfig.logFlush)
                    ddIdx = tp.td.dw.player_car_index
                    md.mdct.msgbuf.add("Start Session: " + md.mdct.sid)
                    debugger.logInfo(javaClass.canonicalName, md.mdct.msgbuf.get())
                }
                md.makeCoreData()
                if (stat > 0)
                    makeViewData()
            }
            tp.writeLog()
           // Every 3600 loop passes, system info is logged and the counter restarts.
           if (++cnt >= 3600) {
               debugSysInfo()
               cnt = 0
           }
        }
    }
    override fun makeViewData() {
        if (updateDD) {
            // An out-of-range ddIdxPos falls back to the player's car.
            if (0 <= ddIdxPos && ddIdxPos < tp.td.rpos.size)
                ddIdx = tp.td.rpos[ddIdxPos].idx
            else
                ddIdx = tp.td.dw.player_car_index
            updateDD = false
        }
        // No view data is built until a session id exists.
        if (md.mdct.sid.length > 0) {
            vd = vdm.make(ddIdx, viewStats)
            val t = System.nanoTime()
            // The view data is rebuilt on every call but is only sent when the interval has
            // passed. For example, if 80 ms have elapsed since the last send, nothing is sent.
            if (t - sendTime >= sendNano)  {
                if (isRestart) {
                    vd.isRestart = true
                    isRestart = false
                }
                vd.msgbuf.add(md.mdct.msgbuf.getClear())
                coms.send(vd.clone())
                sendTime = t
            }
            // Reset whenever a session id exists, whether or not a send happened.
            stat = 0
        }
        vd.ccTitle = md.mdct.csvCL.ccTitle
    }

    fun viewServer() {
        // This local stat is the connection status, not the service's stat field.
        val stat = coms.stat
        if (stat == coms.statInit || stat == coms.statFault || stat == coms.statClose) {
            vsActive = false
            if (viewServer == 1) {
                // The server is started on a new thread so that this method returns right away.
                thread {
                    coms.server(server[1].toInt())
                    debugger.logInfo(javaClass.canonicalName, "View server start")
                }
            }
        }
        if (coms.stat == coms.statFault) {
            debugger.logInfo(javaClass.canonicalName, "View server failed")
            // Counts failure checks; it is reset once the connection is active.
            conCnt++
        }
        if (coms.stat == coms.statActive) {
            if (!vsActive) {
                debugger.logInfo(javaClass.canonicalName, "View server active")
                vsActive = true
            }
            conCnt = 0
        }
    }
}
