package net.sellatro.f1_2017.nekometlin

import java.io.File
import java.io.PrintWriter
import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.layout.AnchorPane
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLData
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.nekometlin.view.Keys
import net.sellatro.f1_2017.nekometlin.view.TableCompareCsv
import net.sellatro.f1_2017.nekometlin.view.TableDriverData
import net.sellatro.f1_2017.nekometlin.view.TableFastests
import net.sellatro.f1_2017.nekometlin.view.TableFuel
import net.sellatro.f1_2017.nekometlin.view.TableLapTimes
import net.sellatro.f1_2017.nekometlin.view.TableMultiInfo
import net.sellatro.f1_2017.nekometlin.view.TableTiming
import net.sellatro.f1_2017.nekometlin.view.TableTrackPos
import net.sellatro.f1_2017.nekometlin.view.WindowProperties

abstract class BaseApp : Application() {
    abstract var appName: String
    abstract val ms: BaseService
    val xmlSettings = XMLSettings(CommonConfig.dir)
    val xmlData = XMLData()
    val errorFile = File(CommonConfig.dir + "/" + "error.log")
    val closeMsg = "Wait 2 seconds for safely close"
    lateinit var errorWriter: PrintWriter
    lateinit var timingWin: WindowProperties
    lateinit var tposWin: WindowProperties
    lateinit var multiInfoWin: WindowProperties
    lateinit var fuelWin: WindowProperties
    lateinit var fastestsWin: WindowProperties
    lateinit var laptimesWin: WindowProperties
    lateinit var controlsWin: WindowProperties
    lateinit var settingsWin: WindowProperties
    lateinit var messageWin: WindowProperties
    lateinit var driverDataWin: WindowProperties
    lateinit var compareCsvWin: WindowProperties
    lateinit var loader: FXMLLoader
    lateinit var controller: Controller
    lateinit var root: AnchorPane
    lateinit var tTT: TableTiming
    lateinit var tTP: TableTrackPos
    lateinit var tMI: TableMultiInfo
    lateinit var tFU: TableFuel
    lateinit var tFS: TableFastests
    lateinit var tLT: TableLapTimes
    lateinit var tDD: TableDriverData
    lateinit var tCC: TableCompareCsv

    val keys = Keys()
    var defaultX = 0.0
        private set
    var defaultY = 0.0
        private set
    val defaultWidth = 1075.0
    val defaultHeight = 815.0
    val defaultScale = 1.0
    val defaultOpacity = 1.0
    var tmpX = 0.0
    var tmpY = 0.0
    var tmpXW = 0.0
    var tmpYW = 0.0
    var tmpWidth = 0.0
    var tmpHeight = 0.0
    var tmpOpacity = defaultOpacity
    var rootScale = defaultScale
    var lastUpdateNano = System.nanoTime()
    var windowLocked = false
    var onSubWindow = false
    var primary = false
    var secondary = false
    var errCnt = 0
    var flagForceUpdate = false
    var doClose = false
}
