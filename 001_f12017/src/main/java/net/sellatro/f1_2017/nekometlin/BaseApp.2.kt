package net.sellatro.f1_2017.nekometlin

import java.util.concurrent.TimeUnit

import javafx.application.Application
import javafx.fxml.FXMLLoader
import javafx.scene.Scene
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.util.Duration

import net.sellatro.f1_2017.lib.Debugger
import net.sellatro.f1_2017.nekometlin.view.Controller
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
    private var rootScale = 1.0
    lateinit var loader: FXMLLoader
    lateinit var controller: Controller
    lateinit var root: AnchorPane
    lateinit var timingWin: WindowProperties
    lateinit var tposWin: WindowProperties
    lateinit var multiInfoWin: WindowProperties
    lateinit var fuelWin: WindowProperties
    lateinit var fastestsWin: WindowProperties
    lateinit var laptimesWin: WindowProperties
    lateinit var compareCsvWin: WindowProperties
    lateinit var controlsWin: WindowProperties
    lateinit var messageWin: WindowProperties
    lateinit var settingsWin: WindowProperties
    lateinit var driverDataWin: WindowProperties


    lateinit var tTT: TableTiming
    lateinit var tTP: TableTrackPos
    lateinit var tMI: TableMultiInfo
    lateinit var tFU: TableFuel
    lateinit var tFS: TableFastests
    lateinit var tLT: TableLapTimes
    lateinit var tDD: TableDriverData
    lateinit var tCC: TableCompareCsv


    override fun start(primaryStage: Stage) {
        val debugger = Debugger(appName)
        debugger.delete()

        val primaryScreenBounds = Screen.getPrimary().visualBounds

        loader = FXMLLoader(javaClass.getResource("/base.fxml"))
        primaryStage.scene = Scene(loader.load())

        controller = loader.getController<Any>() as Controller
        root = loader.getRoot<AnchorPane>()

        // ウィンドウ設定
        timingWin = WindowProperties(controller.timing as Pane, 0.0, 0.0, 1.0, 1.0, true, rootScale)
        tposWin = WindowProperties(controller.tpos as Pane, 930.0, 0.0, 1.0, 1.0, true, rootScale)
        multiInfoWin = WindowProperties(controller.multiInfo as Pane, 0.0, 515.0, 1.0, 1.0, true, rootScale)
        fuelWin = WindowProperties(controller.fuel as Pane, 355.0, 515.0, 1.0, 1.0, true, rootScale)
        fastestsWin = WindowProperties(controller.fastests as Pane, 505.0, 515.0, 1.0, 1.0, true, rootScale)
        laptimesWin = WindowProperties(controller.laptimes as Pane, 925.0, 515.0, 1.0, 1.0, true, rootScale)
        compareCsvWin = WindowProperties(controller.compareCsv as Pane, 0.0, 660.0, 1.0, 1.0, false, rootScale)
        controlsWin = WindowProperties(controller.controls as Pane, 600.0, 755.0, 1.0, 1.0, true, rootScale)
        messageWin = WindowProperties(controller.message as Pane, 0.0, 755.0, 1.0, 1.0, true, rootScale)
        driverDataWin = WindowProperties(controller.driverData as Pane, 100.0, 100.0, 1.0, 1.0, false, rootScale)
        settingsWin = WindowProperties(controller.settings as Pane, 10.0, 10.0, 1.0, 1.0, false, rootScale)

        // テーブル設定
        tTT = controller.tableTiming
        tTP = controller.tableTrackPos
        tMI = controller.tableMultiInfo
        tFU = controller.tableFuel
        tFS = controller.tableFastests
        tLT = controller.tableLapTimes
        tDD = controller.tableDriverData
        tCC = controller.tableCompareCsv

        // 設定ファイルからデータ取得
        importSettings(primaryStage, controller)
        importSettingsWindow(primaryStage, controller)
        checkSettings(controller)
        checkSettingsWindow(primaryStage, controller, primaryScreenBounds)
        writeSettings(primaryStage, controller)
        writeSettingsWindow(primaryStage, controller)

        primaryStage.title = appName
        setWindowStyle(root, primaryStage)
        primaryStage.show()
        root.requestFocus()


        /**
         * Xボタン押下時
         */
        primaryStage.setOnCloseRequest(BaseAppStartClosure(this, primaryStage))


        // *****************************************************************
        // ショートカットキー
        // *****************************************************************
        primaryStage.scene.setOnKeyPressed(BaseAppStartClosure2(this))
        // *****************************************************************


        // *****************************************************************
        // ウィンドウドラッグイベント
        // *****************************************************************
        controller.timing.setOnMousePressed(BaseAppStartClosure3(this))
        controller.timing.setOnMouseReleased(BaseAppStartClosure4(this))
        controller.timing.setOnMouseDragged(BaseAppStartClosure5(this))
        controller.tpos.setOnMousePressed(BaseAppStartClosure6(this))
        controller.tpos.setOnMouseReleased(BaseAppStartClosure7(this))
        controller.tpos.setOnMouseDragged(BaseAppStartClosure8(this))
        controller.multiInfo.setOnMousePressed(BaseAppStartClosure9(this))
        controller.multiInfo.setOnMouseReleased(BaseAppStartClosure10(this))
        controller.multiInfo.setOnMouseDragged(BaseAppStartClosure11(this))
        controller.fuel.setOnMousePressed(BaseAppStartClosure12(this))
        controller.fuel.setOnMouseReleased(BaseAppStartClosure13(this))
        controller.fuel.setOnMouseDragged(BaseAppStartClosure14(this))
        controller.fastests.setOnMousePressed(BaseAppStartClosure15(this))
        controller.fastests.setOnMouseReleased(BaseAppStartClosure16(this))
        controller.fastests.setOnMouseDragged(BaseAppStartClosure17(this))
        controller.laptimes.setOnMousePressed(BaseAppStartClosure18(this))
        controller.laptimes.setOnMouseReleased(BaseAppStartClosure19(this))
        controller.laptimes.setOnMouseDragged(BaseAppStartClosure20(this))
        controller.controls.setOnMousePressed(BaseAppStartClosure21(this))
        controller.controls.setOnMouseReleased(BaseAppStartClosure22(this))
        controller.controls.setOnMouseDragged(BaseAppStartClosure23(this))
        controller.message.setOnMousePressed(BaseAppStartClosure24(this))
        controller.message.setOnMouseReleased(BaseAppStartClosure25(this))
        controller.message.setOnMouseDragged(BaseAppStartClosure26(this))
        controller.driverDataBody.setOnMousePressed(BaseAppStartClosure27(this))
        controller.driverDataBody.setOnMouseReleased(BaseAppStartClosure28(this))
        controller.driverDataBody.setOnMouseDragged(BaseAppStartClosure29(this))
        controller.driverData.setOnMousePressed(BaseAppStartClosure30(this))
        controller.driverData.setOnMouseReleased(BaseAppStartClosure31(this))
        controller.driverData.setOnMouseDragged(BaseAppStartClosure32(this))
        controller.compareCsv.setOnMousePressed(BaseAppStartClosure33(this))
        controller.compareCsv.setOnMouseReleased(BaseAppStartClosure34(this))
        controller.compareCsv.setOnMouseDragged(BaseAppStartClosure35(this))
        controller.settings.setOnMousePressed(BaseAppStartClosure36(this))
        controller.settings.setOnMouseReleased(BaseAppStartClosure37(this))
        controller.settings.setOnMouseDragged(BaseAppStartClosure38(this))
        controller.settings.setOnKeyPressed(BaseAppStartClosure39(this, primaryStage))


        controller.btnLink.setOnMousePressed(BaseAppStartClosure40(this))
        controller.btnLink.setOnMouseReleased(BaseAppStartClosure41(this))
        controller.btnReset.setOnMousePressed(BaseAppStartClosure42(this))
        controller.btnReset.setOnMouseReleased(BaseAppStartClosure43(this, primaryStage, primaryScreenBounds))
        controller.btnLoad.setOnMousePressed(BaseAppStartClosure44(this))
        controller.btnLoad.setOnMouseReleased(BaseAppStartClosure45(this, primaryStage))
        controller.btnSetting.setOnMousePressed(BaseAppStartClosure46(this))
        controller.btnSetting.setOnMouseReleased(BaseAppStartClosure47(this))
        controller.btnClose.setOnMousePressed(BaseAppStartClosure48(this))
        controller.btnClose.setOnMouseReleased(BaseAppStartClosure49(this, primaryStage))
        controller.settingsTextRelay.setOnMousePressed(BaseAppStartClosure50(this))
        controller.settingsTextRelay.setOnMouseReleased(BaseAppStartClosure51(this))
        controller.settingsTextLinkDriver.setOnMousePressed(BaseAppStartClosure52(this))
        controller.settingsTextLinkDriver.setOnMouseReleased(BaseAppStartClosure53(this))
        controller.settingsTextSaveData.setOnMousePressed(BaseAppStartClosure54(this))
        controller.settingsTextSaveData.setOnMouseReleased(BaseAppStartClosure55(this))
        controller.settingsTextTransparent.setOnMousePressed(BaseAppStartClosure56(this))
        controller.settingsTextTransparent.setOnMouseReleased(BaseAppStartClosure57(this))
        controller.settingsTextAlwaysTop.setOnMousePressed(BaseAppStartClosure58(this))
        controller.settingsTextAlwaysTop.setOnMouseReleased(BaseAppStartClosure59(this))
        controller.settingsTextSaveCsv.setOnMousePressed(BaseAppStartClosure60(this))
        controller.settingsTextSaveCsv.setOnMouseReleased(BaseAppStartClosure61(this))
        controller.settingsTextSaveCsvFastest.setOnMousePressed(BaseAppStartClosure62(this))
        controller.settingsTextSaveCsvFastest.setOnMouseReleased(BaseAppStartClosure63(this))
        // SAVE
        controller.settingsBtnSave.setOnAction(BaseAppStartClosure64(this, primaryStage))
        // CANCEL
        controller.settingsBtnCancel.setOnAction(BaseAppStartClosure65(this, primaryStage))

        root.setOnKeyPressed(BaseAppStartClosure66(this, primaryStage, primaryScreenBounds))
        primaryStage.scene.setOnKeyReleased(BaseAppStartClosure67(this, primaryStage))


        // ****************************************************************
        // MOUSE
        // ****************************************************************
        controller.canvas.setOnMousePressed(BaseAppStartClosure68(this, primaryStage))
        controller.canvas.setOnMouseReleased(BaseAppStartClosure69(this, primaryStage, primaryScreenBounds))
        controller.canvas.setOnMouseDragged(BaseAppStartClosure70(this, primaryStage))
        // ****************************************************************


        ms.setOnSucceeded(BaseAppStartClosure71(this))
        ms.setOnFailed(BaseAppStartClosure72(this))
        ms.period = Duration.seconds(0.0)
        ms.start()
    }


    /**
     * Waits briefly for the service to become idle, then rebuilds the view data and redraws the screen.
     */
    protected fun forceUpdateScreen() {
        var loopcnt = 0
        while (loopcnt < 400 && ms.stat != 0) {
            TimeUnit.MICROSECONDS.sleep(50)
            loopcnt++ }
        ms.lock = true
        ms.makeViewData()
        updateScreen()
        ms.lock = false
    }
}
