/*
 * Wires up and drives the desktop app. One parser and one master data object are shared with the
 * CoreService. start sets the listen port and relay targets, marks the service as started, then
 * starts the base app and a ViewUpdateLoop thread. The UI handlers replay a .dat file at a chosen
 * speed, load a CSV lap comparison with a rival name, and stop a replay. Saving reapplies the log
 * and relay settings.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.util.concurrent.TimeUnit
import javafx.scene.control.TextInputDialog
import javafx.stage.FileChooser
import javafx.stage.Stage
import kotlin.concurrent.thread

import net.sellatro.f1_2017.analizer.MasterData
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.telemetry.TelemetryParser

class Nekometlin: BaseApp()   {
    val tp = TelemetryParser()
    /**
     * Built on the same tp.td that CoreService reads, so both work on one telemetry state.
     */
    val md = MasterData(tp.td, xmlSettings, xmlData, CommonConfig.dir)
    val relayAddrs = ArrayList<String>()
    val relayPorts = ArrayList<Int>()
    val forceUpdateNano = TimeUnit.SECONDS.toNanos(1)
    final override val ms =  CoreService(md, tp, xmlSettings)
    override var appName = "Nekometlin"

    override fun start(primaryStage: Stage) {
        val portStr = xmlSettings.getValue(xmlSettings.keyListenPort)
        // An empty port setting falls back to tp.listenPort, and a non-numeric one throws.
        if (portStr.length > 0)
            tp.init(portStr.toInt())
        else
            tp.init(tp.listenPort)
        setRelay()
        // Set before the base start, so a restart in exec does not sit in its stat wait.
        ms.stat = 1
        md.mdct.debugger = ms.debugger
        super.start(primaryStage)
        // The view update loop runs on its own thread beside the UI.
        thread(block = ViewUpdateLoop(this))
    }

    fun setRelay() {
        relayAddrs.clear()
        relayPorts.clear()
        // Up to five relay slots are read only when the toggle is true, and empty slots are
        // skipped. Each entry must be "addr:port"; without a colon, tmp[1] throws.
        if (xmlSettings.getValue(xmlSettings.keyToggleRelay).toBoolean())
            for (i in 1..5) {
                val r = xmlSettings.getRelay(i)
                if (r.length > 0) {
                    val tmp = r.split(':')
                    relayAddrs.add(tmp[0])
                    relayPorts.add(tmp[1].toInt())
                }
        }
        // Always called, so turning the toggle off passes empty lists.
        tp.com.setRelay(relayAddrs, relayPorts)
    }

    override fun close(stage: Stage, controller: Controller) {
        tp.close()
        super.close(stage, controller)
    }
    override fun linkDriver() { md.linkDriver() }

    override fun stopReplay() {
        tp.isAbortDataFile = true
        // Waits 50 ms after raising the abort flag before resetting the session state.
        TimeUnit.MILLISECONDS.sleep(50)
        tp.td.dw.restart()
    }

    override fun loadData(stage: Stage, controller: Controller) {
        // Kept true while the dialogs are open and cleared at the end, even when they are
        // cancelled.
        windowLocked = true
        val fc = FileChooser()
        fc.title = "select file"
        fc.extensionFilters.addAll(FileChooser.ExtensionFilter("Data file", "*.dat"))
        fc.initialDirectory = File(CommonConfig.dir)
        val file = fc.showOpenDialog(stage)
        if (file != null) {
            var speed = 1.0
            val tid = TextInputDialog("1.0")
            tid.title = "Input"
            tid.headerText = "Play speed"
            tid.contentText = "x "
            // For example, input "2" replays at 2.0x. Cancelling the dialog plays nothing.
            tid.showAndWait().ifPresent({
                speed = it.toDoubleOrNull() ?: 0.0   // not a number: nothing is played
                if (speed > 0)  {
                    tp.isAbortDataFile = false
                    tp.fromFile(file, speed)
                }
            })
        }
        windowLocked = false
    }

    override fun loadCsv(stage: Stage, controller: Controller) {
        windowLocked = true
        val fc = FileChooser()
        val tCC = controller.tableCompareCsv
        fc.title = "Select teremetry data"
        fc.extensionFilters.addAll(FileChooser.ExtensionFilter("CSV", "*.csv"))
        fc.initialDirectory = File(CommonConfig.dir)
        val file = fc.showOpenDialog(stage)
        if (file != null)  {
            // The name returned from the CSV becomes the dialog's default text.
            val name = md.mdct.csvCL.loadCsv(file)
            val tid = TextInputDialog(name)
            tid.title = "Input"
            tid.headerText = "Rival name"
            tid.contentText = ""
            tid.showAndWait().ifPresent({
                // Exactly three characters are uppercased, so "ham" becomes "HAM"; any other
                // length becomes "CSV". Cancelling leaves the old rival name.
                if (it.length == 3)
                    md.mdct.csvCL.rivalName = it.toUpperCase()
                else
                    md.mdct.csvCL.rivalName = "CSV"
            })
            md.mdct.csvCL.ccTitle = file.getName()
            controller.compareCsv.setVisible(true)
            ms.viewStats.compareCsvVisible = true
        } else {
            md.mdct.csvCL.clear()
            md.mdct.csvCL.trimToSize()
            tCC.setGridValue(tCC.cDriver, tCC.rYou, "")
            tCC.setGridValue(tCC.cDriver, tCC.rRival, "")
            md.mdct.csvCL.ccTitle = "Compare"
        }
        forceUpdateScreen()
        windowLocked = false
    }

    override fun doSave() {
        md.setDriverName(tp.td.dw.player_car_index)
        // The log is reconfigured only once a log file name exists; the relays are reloaded either
        // way.
        if (md.mdct.logFile.length > 0)  {
            tp.toggleLog(xmlSettings.getValue(xmlSettings.keyToggleSaveData).toBoolean())
            val s = String.format(AppConfig.logFilePathFormat, md.mdct.logFile)
            tp.setLog(s, AppConfig.logFlush)
        }
        setRelay()
    }
}
