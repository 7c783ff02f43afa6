/*
 * Runs an abstract JavaFX overlay window: it loads base.fxml, places eleven floating panels inside
 * one root pane, and keeps a background service (ms) running whose view data fills the panel
 * tables. In start, settings are read from XMLSettings, checked, and written back before the stage
 * is shown. After that, drag, key and button handlers are attached and the service is started.
 * Drawing is coordinated through ms.stat: updateScreen draws a cloned snapshot only when stat is 0
 * and then increments it, and forceUpdateScreen holds ms.lock while it rebuilds and draws.
 * Subclasses supply appName, ms and the abstract load, replay, link and save hooks.
 */
package net.sellatro.f1_2017.nekometlin

import java.awt.Desktop
import java.io.File
import java.io.PrintWriter
import java.net.URI
import java.util.concurrent.TimeUnit
import javafx.application.Application
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.geometry.Rectangle2D
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.Duration
import net.sellatro.f1_2017.lib.BestTime
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Debugger
import net.sellatro.f1_2017.lib.Funcs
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
import net.sellatro.f1_2017.nekometlin.view.ViewData
import net.sellatro.f1_2017.nekometlin.view.WindowProperties

/**
 * Shared base for concrete apps. Each subclass must provide appName and ms before start runs,
 * because start reads both.
 */
abstract class BaseApp : Application() {
    abstract var appName: String
    /**
     * Background service shared with every handler through this instance. This file reads and
     * writes its stat, lock, vd, viewStats, updateSettings, viewServer, comc and coms members.
     */
    abstract val ms: BaseService
    /**
     * Settings store rooted at CommonConfig.dir. The import methods read it into the controller
     * labels, and writeSettings and writeSettingsWindow persist the labels back to it with
     * write().
     */
    val xmlSettings = XMLSettings(CommonConfig.dir)
    val xmlData = XMLData()
    val errorFile = File(CommonConfig.dir + "/" + "error.log")
    /**
     * Matches the two-second sleep that close performs before it exits the process.
     */
    val closeMsg = "Wait 2 seconds for safely close"
    /**
     * Closed by close when it is non-null. It stays null unless other code assigns it.
     */
    var errorWriter: PrintWriter? = null
    /**
     * Each WindowProperties pairs a controller pane with its default position, visibility and
     * scale. These are lateinit and assigned in start, so any access before start throws
     * UninitializedPropertyAccessException.
     */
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
    /**
     * These are aliases of the controller's tables, taken in start. updateScreen reaches the same
     * objects both through these fields and through controller.tableX.
     */
    lateinit var tTT: TableTiming
    lateinit var tTP: TableTrackPos
    lateinit var tMI: TableMultiInfo
    lateinit var tFU: TableFuel
    lateinit var tFS: TableFastests
    lateinit var tLT: TableLapTimes
    lateinit var tDD: TableDriverData
    lateinit var tCC: TableCompareCsv

    val keys = Keys()
    /**
     * The setter is private and nothing here assigns it, so it stays 0.0. resetMainWindow moves
     * the stage back to (defaultX, defaultY), and these values are also the fallback when the
     * settings file has no root position.
     */
    var defaultX = 0.0
        private set
    var defaultY = 0.0
        private set
    /**
     * The windowed size used both as the settings fallback and by resetMainWindow when fullscreen
     * is off.
     */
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
    /**
     * Global scale for the whole layout. It is read from settings and then forced into the 0.5–2.0
     * range by checkSettings (1.0 otherwise). Panel scales are combined with it, for example a
     * pane scale of 0.8 at rootScale 1.5 gives 1.2.
     */
    var rootScale = defaultScale
    /**
     * Set to the current System.nanoTime() each time updateScreen completes a draw.
     */
    var lastUpdateNano = System.nanoTime()
    /**
     * Both saveSettings and cancelSettings clear this when they hide the settings panel.
     */
    var windowLocked = false
    var onSubWindow = false
    var primary = false
    var secondary = false
    var errCnt = 0
    /**
     * Cleared only at the end of a completed updateScreen, so it stays set while stat is non-zero
     * and drawing is skipped.
     */
    var flagForceUpdate = false
    var doClose = false


    /**
     * The order is required. FXML must load before the controller exists. The WindowProperties
     * defaults must exist before importSettingsWindow reads their dX/dY/dVisible/dScale. The
     * settings chain must run before setWindowStyle, and initStyle must precede show() or JavaFX
     * throws IllegalStateException. Finally, the service is started last so that its handlers are
     * already attached.
     */
    override fun start(primaryStage: Stage) {
        val debugger = Debugger(appName)
        debugger.delete()

        // The visual bounds exclude taskbars. They are read once here and handed to the fullscreen
        // and reset handlers, so a later change of screen layout is not seen by them.
        val primaryScreenBounds = Screen.getPrimary().visualBounds

        // getController and getRoot return null until load() has run, so the load must happen
        // inside this Scene constructor before either call.
        loader = FXMLLoader(javaClass.getResource("/base.fxml"))
        primaryStage.scene = Scene(loader.load())

        controller = loader.getController<Controller>()
        root = loader.getRoot<AnchorPane>()

        // ウィンドウ設定
        timingWin = WindowProperties(controller.timing, 0.0, 0.0, 1.0, 1.0, true, rootScale)
        // Default positions are in unscaled root-layout coordinates, for example the track
        // position panel at x 930 and the lower row at y 515. rootScale is still 1.0 here because
        // settings are only read afterwards, and importSettingsWindowSub later rescales each panel
        // with the loaded root scale.
        tposWin = WindowProperties(controller.tpos, 930.0, 0.0, 1.0, 1.0, true, rootScale)
        multiInfoWin = WindowProperties(controller.multiInfo, 0.0, 515.0, 1.0, 1.0, true, rootScale)
        fuelWin = WindowProperties(controller.fuel, 355.0, 515.0, 1.0, 1.0, true, rootScale)
        fastestsWin = WindowProperties(controller.fastests, 505.0, 515.0, 1.0, 1.0, true, rootScale)
        laptimesWin = WindowProperties(controller.laptimes, 925.0, 515.0, 1.0, 1.0, true, rootScale)
        compareCsvWin = WindowProperties(controller.compareCsv, 0.0, 660.0, 1.0, 1.0, false, rootScale)
        controlsWin = WindowProperties(controller.controls, 600.0, 755.0, 1.0, 1.0, true, rootScale)
        messageWin = WindowProperties(controller.message, 0.0, 755.0, 1.0, 1.0, true, rootScale)
        driverDataWin = WindowProperties(controller.driverData, 100.0, 100.0, 1.0, 1.0, false, rootScale)
        settingsWin = WindowProperties(controller.settings, 10.0, 10.0, 1.0, 1.0, false, rootScale)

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
        // importSettingsWindow reads the fullscreen label that importSettings has just filled, so
        // the two calls cannot swap. checkSettings then normalises the label values. The two write
        // calls store the corrected values so that the file and the UI agree before the window
        // appears.
        importSettingsWindow(primaryStage, controller)
        checkSettings(controller)
        checkSettingsWindow(primaryStage, controller, primaryScreenBounds)
        writeSettings(primaryStage, controller)
        writeSettingsWindow(primaryStage, controller)

        primaryStage.title = appName
        // Must stay before show(), since it calls initStyle, which JavaFX permits only while the
        // stage has never been shown.
        setWindowStyle(root, primaryStage)
        primaryStage.show()
        // Root needs focus so that its own key handler, attached below, receives key presses right
        // away.
        root.requestFocus()

        /**
         * Xボタン押下時
         */
        primaryStage.setOnCloseRequest(CloseRequestHandler(this, primaryStage))

        // *****************************************************************
        // ショートカットキー
        // *****************************************************************
        primaryStage.scene.setOnKeyPressed(ModifierKeyPressHandler(this))
        // *****************************************************************

        // *****************************************************************
        // ウィンドウドラッグイベント
        // *****************************************************************
        root.setOnMousePressed(RootPressHandler(this))
        // Each movable panel gets its own press, release and drag handlers, each built with this
        // app instance so it can reach the shared state.
        controller.timing.setOnMousePressed(TimingPressHandler(this))
        controller.timing.setOnMouseReleased(TimingReleaseHandler(this))
        controller.timing.setOnMouseDragged(TimingDragHandler(this))
        controller.tpos.setOnMousePressed(TrackPosPressHandler(this))
        controller.tpos.setOnMouseReleased(TrackPosReleaseHandler(this))
        controller.tpos.setOnMouseDragged(TrackPosDragHandler(this))
        controller.multiInfo.setOnMousePressed(MultiInfoPressHandler(this))
        controller.multiInfo.setOnMouseReleased(MultiInfoReleaseHandler(this))
        controller.multiInfo.setOnMouseDragged(MultiInfoDragHandler(this))
        controller.fuel.setOnMousePressed(FuelPressHandler(this))
        controller.fuel.setOnMouseReleased(FuelReleaseHandler(this))
        controller.fuel.setOnMouseDragged(FuelDragHandler(this))
        controller.fastests.setOnMousePressed(FastestsPressHandler(this))
        controller.fastests.setOnMouseReleased(FastestsReleaseHandler(this))
        controller.fastests.setOnMouseDragged(FastestsDragHandler(this))
        controller.laptimes.setOnMousePressed(LapTimesPressHandler(this))
        controller.laptimes.setOnMouseReleased(LapTimesReleaseHandler(this))
        controller.laptimes.setOnMouseDragged(LapTimesDragHandler(this))
        controller.controls.setOnMousePressed(ControlsPressHandler(this))
        controller.controls.setOnMouseReleased(ControlsReleaseHandler(this))
        controller.controls.setOnMouseDragged(ControlsDragHandler(this))
        controller.message.setOnMousePressed(MessagePressHandler(this))
        controller.message.setOnMouseReleased(MessageReleaseHandler(this))
        controller.message.setOnMouseDragged(MessageDragHandler(this))
        // The driver data header receives only a press handler. Dragging is handled on its body
        // and on the whole panel.
        controller.driverDataHead.setOnMousePressed(DriverDataHeadPressHandler(this))
        controller.driverDataBody.setOnMousePressed(DriverDataBodyPressHandler(this))
        controller.driverDataBody.setOnMouseReleased(DriverDataBodyReleaseHandler(this))
        controller.driverDataBody.setOnMouseDragged(DriverDataBodyDragHandler(this))
        controller.driverData.setOnMousePressed(DriverDataPressHandler(this))
        controller.driverData.setOnMouseReleased(DriverDataReleaseHandler(this))
        controller.driverData.setOnMouseDragged(DriverDataDragHandler(this))
        controller.compareCsv.setOnMousePressed(CompareCsvPressHandler(this))
        controller.compareCsv.setOnMouseReleased(CompareCsvReleaseHandler(this))
        controller.compareCsv.setOnMouseDragged(CompareCsvDragHandler(this))
        controller.settings.setOnMousePressed(SettingsPressHandler(this))
        controller.settings.setOnMouseReleased(SettingsReleaseHandler(this))
        controller.settings.setOnMouseDragged(SettingsDragHandler(this))
        controller.settings.setOnKeyPressed(SettingsKeyHandler(this, primaryStage))

        controller.btnLink.setOnMousePressed(LinkButtonPressHandler(this))
        controller.btnLink.setOnMouseReleased(LinkButtonReleaseHandler(this))
        controller.btnReset.setOnMousePressed(ResetButtonPressHandler(this))
        // Only the reset and shortcut handlers get the screen bounds, matching resetMainWindow and
        // changeWindowMode, which size the stage to them in fullscreen.
        controller.btnReset.setOnMouseReleased(ResetButtonReleaseHandler(this, primaryStage, primaryScreenBounds))
        controller.btnLoad.setOnMousePressed(LoadButtonPressHandler(this))
        controller.btnLoad.setOnMouseReleased(LoadButtonReleaseHandler(this, primaryStage))
        controller.btnSetting.setOnMousePressed(SettingButtonPressHandler(this))
        controller.btnSetting.setOnMouseReleased(SettingButtonReleaseHandler(this))
        controller.btnClose.setOnMousePressed(CloseButtonPressHandler(this))
        controller.btnClose.setOnMouseReleased(CloseButtonReleaseHandler(this, primaryStage))
        controller.settingsTextRelay.setOnMousePressed(RelaySwitchPressHandler(this))
        controller.settingsTextRelay.setOnMouseReleased(RelaySwitchReleaseHandler(this))
        controller.settingsTextLinkDriver.setOnMousePressed(LinkDriverSwitchPressHandler(this))
        controller.settingsTextLinkDriver.setOnMouseReleased(LinkDriverSwitchReleaseHandler(this))
        controller.settingsTextSaveData.setOnMousePressed(SaveDataSwitchPressHandler(this))
        controller.settingsTextSaveData.setOnMouseReleased(SaveDataSwitchReleaseHandler(this))
        controller.settingsTextTransparent.setOnMousePressed(TransparentSwitchPressHandler(this))
        controller.settingsTextTransparent.setOnMouseReleased(TransparentSwitchReleaseHandler(this))
        controller.settingsTextAlwaysTop.setOnMousePressed(AlwaysTopSwitchPressHandler(this))
        controller.settingsTextAlwaysTop.setOnMouseReleased(AlwaysTopSwitchReleaseHandler(this))
        controller.settingsTextSaveCsv.setOnMousePressed(SaveCsvSwitchPressHandler(this))
        controller.settingsTextSaveCsv.setOnMouseReleased(SaveCsvSwitchReleaseHandler(this))
        controller.settingsTextSaveCsvFastest.setOnMousePressed(SaveCsvFastestSwitchPressHandler(this))
        controller.settingsTextSaveCsvFastest.setOnMouseReleased(SaveCsvFastestSwitchReleaseHandler(this))
        // SAVE
        controller.settingsBtnSave.setOnAction(SettingsSaveHandler(this, primaryStage))
        // CANCEL
        controller.settingsBtnCancel.setOnAction(SettingsCancelHandler(this, primaryStage))

        // Root's onKeyPressed handler runs in the bubbling phase before the scene's handler set
        // earlier. If a handler consumes the event, the scene's handler does not see it.
        root.setOnKeyPressed(ShortcutKeyHandler(this, primaryStage, primaryScreenBounds))
        primaryStage.scene.setOnKeyReleased(KeyReleaseHandler(this, primaryStage))

        // ****************************************************************
        // MOUSE
        // ****************************************************************
        controller.canvas.setOnMousePressed(CanvasPressHandler(this, primaryStage))
        controller.canvas.setOnMouseReleased(CanvasReleaseHandler(this, primaryStage, primaryScreenBounds))
        controller.canvas.setOnMouseDragged(CanvasDragHandler(this, primaryStage))
        // ****************************************************************

        ms.setOnSucceeded(ServiceSucceededHandler(this))
        ms.setOnFailed(ServiceFailedHandler(this))
        ms.period = Duration.seconds(0.0)
        ms.start()
    }

    /**
     * Waits briefly for the service to become idle, then rebuilds the view data and redraws the screen.
     */
    fun forceUpdateScreen() {
        // Polls for an idle service for up to 400 × 50 µs = 20 ms, blocking the calling thread
        // meanwhile. If stat is still non-zero after that, it goes ahead anyway, but then
        // updateScreen skips drawing because of its stat == 0 check.
        var loopcnt = 0
        while (loopcnt < 400 && ms.stat != 0) {
            TimeUnit.MICROSECONDS.sleep(50)
            loopcnt++ }
        // The lock is held while makeViewData rebuilds vd and updateScreen reads it, and is
        // released after both calls.
        ms.lock = true
        ms.makeViewData()
        updateScreen()
        ms.lock = false
    }


	/*****************************************************************************
	 * 	説明 ：	画面描画
	 * @return	なし
	 *
	 *****************************************************************************/
	fun updateScreen() {
		// -1 means no row has a qualifying last lap yet. Starting fastLastTime at
		// CommonConfig.laptimeMax lets any real lap below it win the first comparison.
		var fastLastIdx = -1
		var fastLastTime = CommonConfig.laptimeMax

		// Draws only when the service reports stat 0. The increment at the end marks the frame as
		// drawn, so a second call before the service resets stat does nothing.
		if ( ms.stat == 0 ) {
			// vdのコピーを作成
			val vd = ms.vd.clone()

			//-----------------------------------------------------------
			//メッセージログの描画
			//-----------------------------------------------------------
			if ( !vd.msgbuf.isEmpty() ) {
				// Replaces the log label's text with the buffered messages rather than appending
				// to it.
				controller.messageLog.text = vd.msgbuf.getClear()
			}

			//------------------------------------------------
			//eraが設定されている場合のみ描画する
			//------------------------------------------------
			if ( vd.era != 0 ) {

				//------------------------------------------------
				//リスタート時に各テーブルを初期化する
				//------------------------------------------------
				if ( vd.isRestart ) {
					// On a restart these tables are cleared before the new values are written into
					// them below.
					controller.tableTiming.reset()
					controller.tableTrackPos.reset()
					controller.tableMultiInfo.reset()
					controller.tableFuel.reset()
					controller.tableFastests.reset()
					controller.tableLapTimes.reset()
					controller.tableDriverData.reset()
				}

				//------------------------------------------------
				//以降、コピーデータのみを操作する
				//------------------------------------------------
				controller.tmTrack.text = vd.trackName
				controller.tmTracksize.text = vd.trackSize
				controller.tmSessiontype.text = vd.sessionName
				// Shows both limits in one label, for example 80 and 50 give "PL:80/50".
				controller.tmPitlimit.text = String.format( "PL:%d/%d", vd.pitLimitKPH, vd.pitLimitMPH )

				//ヘッドタイムギャップ
				controller.tmHeadGap.text = vd.headGap

				//セッションタイム
				controller.tmTime.text = Funcs.toTimeSec( vd.time, 1, 0 )

				//ラップ数 ＊レース以外はプレイヤーのラップ
				if ( vd.isSessionRace ) {
					// In a race the overall lap is shown, for example "12 / 50". In other sessions
					// the row at pci, the player's car, supplies the lap count.
					controller.tmLap.text = String.format( "%d / %d", vd.lap, vd.lapTotal )
				}
				else {
					controller.tmLap.text = String.format( "%d / %d", vd.tt[vd.pci].lap, vd.lapTotal )
				}

				//フラグエフェクト
				controller.setStyleFlag( vd.vehicleFIAFlags )

				//------------------------------------------------
				//テーブルの再描画
				//------------------------------------------------
				//①タイム
				if ( controller.timing.isVisible ) {
					// Removes the highlight from the row the player occupied last frame. It is
					// re-added at the player's current row inside the loop, so the highlight
					// follows position changes.
					tTT.removeGridStylePlayer( tTT.pciSave )
					for ( i in 0 .. vd.tt.size - 1 ) {
						//ポジション
						tTT.setGridValue( tTT.cPos, i, vd.pos[i] )
						//ポジション変化
						tTT.setGridValue( tTT.cPosChg, i, String.format( "%+d", vd.tt[i].posChg ) )
						// The position change above is formatted with a forced sign, so 2 shows as
						// +2, -1 as -1 and 0 as +0. The style is chosen from the same value.
						tTT.setGridStylePosChg( i, vd.tt[i].posChg )
						//ドライバ
						tTT.setGridValue( tTT.cDriver, i, vd.tt[i].driverNameShort )
						tTT.setGridStyleTeam( i, vd.tt[i].teamId, vd.era )

						//周回数・周回進捗率
						tTT.setGridValue( tTT.cLap, i, vd.tt[i].lap )
						// Shows lap progress as a percentage, for example 45 becomes "45%".
						tTT.setGridValue( tTT.cLapPct, i, String.format( "%d%%", vd.tt[i].lapPct ) )
						tTT.setGridStyleLap( i, vd.tt[i].sector )
						// An invalid current lap marks both the lap count and the progress cells.
						if ( vd.tt[i].lapInvalid == 1 ) {
							tTT.addGridStyleLapInvalid( i, tTT.cLap )
							tTT.addGridStyleLapInvalid( i, tTT.cLapPct )
						}

						//ギャップ / インターバル
						//レースで走行していない場合
						if ( vd.isSessionRace && !vd.tt[i].isDriving ) {
							// In a race a car that is not driving shows DNF, and its interval
							// style is driven with 99.999 instead of a real gap. Outside races the
							// interval style is not set at all.
							tTT.setGridValue( tTT.cGap, i, "DNF" )
							tTT.setGridStyleInterval( i, 99.999f )
						}
						//走行中
						else {
							tTT.setGridValue( tTT.cGap, i, Funcs.toTimeAuto( vd.tt[i].interval, 0, 1, 60 ) )
							if ( vd.isSessionRace ) {
								tTT.setGridStyleInterval( i, vd.tt[i].interval )
							}
						}

						//直前ラップ
						tTT.setGridValue( tTT.cLast, i, Funcs.toTimeAuto( vd.tt[i].lastLapTime, 0, 0, 600 ) )
						// The cell time is passed together with the driver's own best and the
						// session best, so the style can rank the lap against both.
						tTT.setGridStyleTime( i, tTT.cLast, vd.tt[i].lastLapTime, vd.tt[i].bestLapTime, vd.bestLapTime.time )
						if ( vd.tt[i].lastLapInvalid == 1 ) {
							tTT.addGridStyleLapInvalid( i, tTT.cLast )
						}
						// A negative diff adds the faster style, a positive one the slower style,
						// and exactly 0.0 adds neither.
						if ( vd.tt[i].lastLapDiff < 0.0f ) {
							tTT.addGridStyleLastLapFaster( i, tTT.cLast )
						}
						if ( vd.tt[i].lastLapDiff > 0.0f ) {
							tTT.addGridStyleLastLapSlower( i, tTT.cLast )
						}

						//ベストラップ
						tTT.setGridValue( tTT.cBest, i, Funcs.toTimeAuto( vd.tt[i].bestLapTime, 0, 0, 600 ) )
						// For the best column the driver's best is passed both as the value and as
						// the personal reference.
						tTT.setGridStyleTime( i, tTT.cBest, vd.tt[i].bestLapTime, vd.tt[i].bestLapTime, vd.bestLapTime.time )

						//セクタタイム
						tTT.setGridValue( tTT.cS1, i, Funcs.toTimeAuto( vd.tt[i].sector1Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS1, vd.tt[i].sector1Time, vd.tt[i].bestSector1Time, vd.bestSectorTime[0].time )
						tTT.setGridValue( tTT.cS2, i, Funcs.toTimeAuto( vd.tt[i].sector2Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS2, vd.tt[i].sector2Time, vd.tt[i].bestSector2Time, vd.bestSectorTime[1].time )
						tTT.setGridValue( tTT.cS3, i, Funcs.toTimeAuto( vd.tt[i].sector3Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS3, vd.tt[i].sector3Time, vd.tt[i].bestSector3Time, vd.bestSectorTime[2].time )

						//スピード
						tTT.setGridValue( tTT.cKPH, i, String.format( "%.2f", vd.tt[i].speedTrapKPHMax ) )
						tTT.setGridStyleKPH( i, vd.tt[i].speedTrapKPHMax )

						//タイヤ
						tTT.setGridStyleTyre( i, vd.tt[i].ts )
						tTT.setGridValue( tTT.cTyre, i, vd.tt[i].ts, 1 )
						tTT.setGridStyleTyre( i, vd.tt[i].ts )

						//ピットストップ
						tTT.setGridValue( tTT.cPit, i, vd.tt[i].pitStr )
						tTT.setGridStylePit( i, vd.tt[i].inPits )

						//ペナルティ
						tTT.setGridValue( tTT.cPen, i, vd.tt[i].penalties )

						//最速直前ラップ判定用：走行中で無効ラップでなく、これまでの最速直前ラップより速い
						if ( vd.tt[i].isDriving && vd.tt[i].lastLapInvalid == 0 && vd.tt[i].lastLapTime > 0.0f && vd.tt[i].lastLapTime < fastLastTime ) {
							fastLastTime = vd.tt[i].lastLapTime
							fastLastIdx = i
						}

						//プレイヤーカー強調表示
						if ( i == vd.pci ) {
							// pciSave remembers this row so the next frame can remove the
							// highlight before redrawing.
							tTT.addGridStylePlayer( i )
							tTT.pciSave = i
						}
					}

					//直前ラップ最速ラップ強調表示
					if ( fastLastIdx >= 0 ) {
						// This runs only if some row qualified, so it never indexes with -1.
						tTT.setGridStyleFastLastLap( fastLastIdx, tTT.cLast )
					}
				}

				//②ポジション
				if ( controller.tpos.isVisible ) {
					// The track position rows come from vd.tp, which is separate from the timing
					// rows in vd.tt.
					for ( i in 0 .. vd.tp.size - 1 ) {
						tTP.setGridValue( tTP.cPos, i, vd.tp[i].cp )
						tTP.setGridValue( tTP.cDriver, i, vd.tp[i].dns )
						tTP.setGridValue( tTP.cDist, i, vd.tp[i].dist )
						tTP.setGridStyleTeam( i, vd.tp[i].tid, vd.era )
						tTP.setGridStylePit( i, vd.tp[i].inPits )
					}
				}

				//③マルチインフォメーション
				if ( controller.multiInfo.isVisible ) {
					// The corner arrays are indexed 0 = rear left, 1 = rear right, 2 = front left,
					// 3 = front right, and setMultiInfo maps them to rows in that order.
					setMultiInfo( tMI, tMI.cTyrePressure, tMI.fmtPressure, vd.mi.tyresPressure )
					setMultiInfo( tMI, tMI.cTyreDamage, tMI.fmtPercent, vd.mi.tyresDamage )
					setMultiInfo( tMI, tMI.cTyreTemp, tMI.fmtTemperature, vd.mi.tyresTemperature )
					setMultiInfo( tMI, tMI.cBrake, tMI.fmtTemperatureF, vd.mi.brakesTemp )

					// Wing values are shown as remaining health, so 20 damage displays as 80. The
					// rear wing sits at the rear-left slot, and null at index 1 leaves the
					// rear-right cell blank.
					setMultiInfo( tMI, tMI.cWing, tMI.fmtPercent,
							arrayOf( 100 - vd.mi.rearWingDamage, null, 100 - vd.mi.frontLeftWingDamage, 100 - vd.mi.frontRightWingDamage ) )

					// Front brake bias goes into the extra row of the brake column, using the
					// percent format.
					tMI.setGridValue( tMI.cBrake, tMI.rExtra, String.format( tMI.fmtPercent, vd.mi.frontBrakeBias ) )

					tMI.setGridStyleDrs( vd.mi.drs, vd.mi.drsAllowed )
					tMI.setGridStyleWing( tMI.rFL, vd.mi.frontLeftWingDamage )
					tMI.setGridStyleWing( tMI.rFR, vd.mi.frontRightWingDamage )
					tMI.setGridStyleWing( tMI.rRL, vd.mi.rearWingDamage )
					// Damage, temperature and brake styling use the same corner index order as the
					// values above.
					tMI.setGridStyleTyreDamage( tMI.rFL, vd.mi.tyresDamage[2] )
					tMI.setGridStyleTyreDamage( tMI.rFR, vd.mi.tyresDamage[3] )
					tMI.setGridStyleTyreDamage( tMI.rRL, vd.mi.tyresDamage[0] )
					tMI.setGridStyleTyreDamage( tMI.rRR, vd.mi.tyresDamage[1] )
					tMI.setGridStyleTyreTemperature( tMI.rFL, vd.mi.tyresTemperature[2] )
					tMI.setGridStyleTyreTemperature( tMI.rFR, vd.mi.tyresTemperature[3] )
					tMI.setGridStyleTyreTemperature( tMI.rRL, vd.mi.tyresTemperature[0] )
					tMI.setGridStyleTyreTemperature( tMI.rRR, vd.mi.tyresTemperature[1] )
					// Brake temperatures are converted to Int for styling only. The displayed text
					// used the original values.
					tMI.setGridStyleBrakeTemperature( tMI.rFL, vd.mi.brakesTemp[2].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rFR, vd.mi.brakesTemp[3].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rRL, vd.mi.brakesTemp[0].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rRR, vd.mi.brakesTemp[1].toInt() )
				}

				//④燃料制御
				if ( controller.fuel.isVisible ) {
					// fuelMix is a direct index into the table's mix labels. A value outside that
					// array's bounds throws ArrayIndexOutOfBoundsException.
					tFU.setGridValue( tFU.cData, tFU.rMix, tFU.fuelMix[vd.fu.fuelMix] )
					tFU.setGridValue( tFU.cData, tFU.rLeft, String.format( "%.2fkg", vd.fu.fuelInTank ) )
					tFU.setGridValue( tFU.cData, tFU.rKGpL, String.format( "%.2f", vd.fu.fuelPerLap ) )
					tFU.setGridValue( tFU.cData, tFU.rLaps, String.format( "%.2f", vd.fu.fuelLeftLaps ) )

					//レースのみ、目標値を符号付きで表示し強調する
					if ( vd.isSessionRace ) {
						// In races the target is signed and highlighted, for example 0.35 shows as
						// "+0.35" and -1.2 as "-1.20". Other sessions show it unsigned with no
						// extra style.
						tFU.setGridValue( tFU.cData, tFU.rTarget, String.format( "%+.2f", vd.fu.fuelTarget ) )
						tFU.setGridStyleFuelTarget( vd.fu.fuelTarget )
					}
					else {
						tFU.setGridValue( tFU.cData, tFU.rTarget, String.format( "%.2f", vd.fu.fuelTarget ) )
					}
				}

				//⑤ファステスト
				if ( controller.fastests.isVisible ) {
					// Row 0 holds the session best lap and the following rows hold the sector
					// bests in order, so the table rows follow the list index.
					val dataFastest = ArrayList<BestTime>()
					dataFastest.add( vd.bestLapTime )
					for ( it in vd.bestSectorTime ) dataFastest.add( it )

					var i = 0
					for ( it in dataFastest ) {
						val ts = tFS.getTyreStr( it.tyreCompound, vd.era )
						tFS.setGridValue( tFS.cDriver, i, it.driverNameShort )
						tFS.setGridValue( tFS.cTime, i, Funcs.toTimeAuto( it.time, 0, 0, 600 ) )
						// Pads the lap number to two places, so lap 7 shows as "L  7".
						tFS.setGridValue( tFS.cLap, i, String.format( "L %2d", it.lap ) )
						tFS.setGridValue( tFS.cTyre, i, ts, 1 )

						tFS.setGridStyleTyre( i, ts )
						tFS.setGridStyleTeam( i, it.teamId, vd.era )
						i++
					}
				}

				//⑥ラップタイム
				if ( controller.laptimes.isVisible ) {
					// Each lap row is styled against the player's own best lap and the session
					// best.
					for ( i in 0 .. vd.lt.size - 1 ) {
						val ts = tLT.getTyreStr( vd.lt[i].tyreCompound, vd.era )

						tLT.setGridValue( tLT.cLap, i, vd.lt[i].lap )
						tLT.setGridValue( tLT.cTime, i, Funcs.toTimeAuto( vd.lt[i].lapTime, 0, 0, 600 ) )
						tLT.setGridValue( tLT.cTyre, i, ts, 1 )
						tLT.setGridStyleTime( i, tLT.cTime, vd.lt[i].lapTime, vd.tt[vd.pci].bestLapTime, vd.bestLapTime.time )
						if ( vd.lt[i].lapInvalid != 0 ) {
							tLT.addGridStyleLapInvalid( i, tLT.cTime )
						}
						tLT.setGridStyleTyre( i, ts )
					}
				}

				//⑦ドライバデータ
				if ( controller.driverData.isVisible ) {
					controller.ddTitle.text = vd.ddTitleLabel
					for ( i in 0 .. vd.dd.size - 1 ) {
						val ts = tDD.getTyreStr( vd.dd[i].tyreCompound, vd.era )
						//データ有り
						if ( vd.dd[i].lap > 0 ) {
							tDD.setGridValue( tDD.cLap, i, vd.dd[i].lap )
							tDD.setGridValue( tDD.cTime, i, Funcs.toTimeAuto( vd.dd[i].lapTime, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS1, i, Funcs.toTimeAuto( vd.dd[i].sector1Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS2, i, Funcs.toTimeAuto( vd.dd[i].sector2Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS3, i, Funcs.toTimeAuto( vd.dd[i].sector3Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cTyre, i, ts, 1 )
							tDD.setGridValue( tDD.cKPH, i, String.format( "%.2f", vd.dd[i].speedTrapKPH ) )
							tDD.setGridValue( tDD.cPit, i, vd.dd[i].pit )
						}
						//データなし
						else {
							tDD.setGridValue( tDD.cLap, i, "" )
							tDD.setGridValue( tDD.cTime, i, "" )
							tDD.setGridValue( tDD.cS1, i, "" )
							tDD.setGridValue( tDD.cS2, i, "" )
							tDD.setGridValue( tDD.cS3, i, "" )
							tDD.setGridValue( tDD.cTyre, i, "" )
							tDD.setGridValue( tDD.cKPH, i, "" )
							tDD.setGridValue( tDD.cPit, i, "" )
						}
						// Driver data styling compares against the driver at ddIdx, not the
						// player.
						tDD.setGridStyleTime( i, tDD.cTime, vd.dd[i].lapTime, vd.tt[vd.ddIdx].bestLapTime, vd.bestLapTime.time )
						tDD.setGridStyleTime( i, tDD.cS1, vd.dd[i].sector1Time, vd.tt[vd.ddIdx].bestSector1Time, vd.bestSectorTime[0].time )
						tDD.setGridStyleTime( i, tDD.cS2, vd.dd[i].sector2Time, vd.tt[vd.ddIdx].bestSector2Time, vd.bestSectorTime[1].time )
						tDD.setGridStyleTime( i, tDD.cS3, vd.dd[i].sector3Time, vd.tt[vd.ddIdx].bestSector3Time, vd.bestSectorTime[2].time )
						tDD.setGridStyleTyre( i, ts )
						if ( vd.dd[i].lapInvalid == 1 ) {
							tDD.addGridStyleLapInvalid( i, tDD.cTime )
						}
						// Each of time, S1, S2 and S3 is marked faster when its previous diff is
						// negative and slower when it is positive.
						if ( vd.dd[i].previousLapDiff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cTime )
						}
						if ( vd.dd[i].previousLapDiff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cTime )
						}
						if ( vd.dd[i].previousS1Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS1 )
						}
						if ( vd.dd[i].previousS1Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS1 )
						}
						if ( vd.dd[i].previousS2Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS2 )
						}
						if ( vd.dd[i].previousS2Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS2 )
						}
						if ( vd.dd[i].previousS3Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS3 )
						}
						if ( vd.dd[i].previousS3Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS3 )
						}
					}
				}

				//⑧コンペア
				if ( controller.compareCsv.isVisible && vd.tt[vd.pci].isDriving ) {
					// Rows are refreshed only while the player's car is driving. Otherwise they
					// keep their last values.
					for ( i in 0 .. vd.cc.size - 1 ) {

						tCC.setGridValue( tCC.cDriver, i, vd.cc[i].name )

						//タイム表示形式
						var timeFmt = 0
						//コンペアデータが有効な場合
						if ( i > 0 && vd.ccComp ) {
							// Row 0 is the reference. With comparison on, the other rows are
							// styled by their gap and by row 0 minus their value, for example a
							// speed of 250 against 240 passes 10.
							timeFmt = 1
							tCC.setGridStylePosNeg( tCC.cGap, i, vd.cc[i].gap )
							tCC.setGridStylePosNeg( tCC.cSpeed, i, vd.cc[0].speed - vd.cc[i].speed )
							tCC.setGridStylePosNeg( tCC.cThrottle, i, vd.cc[0].throttle - vd.cc[i].throttle )
						}
						else {
							// Row 0, or any row when comparison is off, gets 0.0 for all three
							// styles.
							tCC.setGridStylePosNeg( tCC.cGap, i, 0.0f )
							tCC.setGridStylePosNeg( tCC.cSpeed, i, 0.0f )
							tCC.setGridStylePosNeg( tCC.cThrottle, i, 0.0f )
						}
						tCC.setGridValue( tCC.cGap, i, Funcs.toTimeGap( vd.cc[i].gap, 0, timeFmt ) )
						// Fixed width 6 with 2 decimals, so 95.5 shows as " 95.50".
						tCC.setGridValue( tCC.cSpeed, i, String.format( "%6.2f", vd.cc[i].speed ) )
						tCC.setGridValue( tCC.cThrottle, i, String.format( "%6.2f", vd.cc[i].throttle ) )
						tCC.setGridValue( tCC.cBrake, i, String.format( "%6.2f", vd.cc[i].brake ) )
						// The direction text is prefixed to the padded magnitude, for example 3.5
						// becomes "  3.50" after the prefix.
						tCC.setGridValue( tCC.cSteer, i, String.format( "%s%6.2f", vd.cc[i].steerDirection, vd.cc[i].steer ) )
						tCC.setGridValue( tCC.cGear, i, vd.cc[i].gear )
					}
				}
			}

			//コンペアタイトル
			controller.cpTitle.text = vd.ccTitle

			//---------------------------------------------
			//画面更新処理完了とする
			//---------------------------------------------
			ms.stat++
			lastUpdateNano = System.nanoTime()
			// The compare title is written even when era is 0. The stat increment above marks the
			// draw as done, then the timestamp is refreshed and the force flag cleared.
			flagForceUpdate = false
		}
	}


    /**
     * Writes four corner values in the 0 = RL, 1 = RR, 2 = FL, 3 = FR index order. A null at index
     * 1 blanks the rear-right cell instead of formatting it.
     */
    protected fun setMultiInfo(obj: TableMultiInfo, c: Int, fmt: String, arr: Array<out Any?>) {
        obj.setGridValue(c, obj.rFL, String.format(fmt, arr[2]))
        obj.setGridValue(c, obj.rFR, String.format(fmt, arr[3]))
        obj.setGridValue(c, obj.rRL, String.format(fmt, arr[0]))
        if (arr[1] != null) {
            obj.setGridValue(c, obj.rRR, String.format(fmt, arr[1]))
        } else {
            obj.setGridValue(c, obj.rRR, "")
        }
    }
    
    /**
     * Normalises a toggle label. Kotlin's toBoolean is true only for "true", ignoring case, so
     * "TRUE" becomes True while "1", "yes" or an empty text become False. The style classes are
     * replaced to match.
     */
    protected fun switch(label: Label) {
        val tf = label.text.toBoolean()
        if (tf) {
            label.styleClass.clear()
            label.styleClass.addAll("cell", "cellS", "switchTrue")
            label.text = "True"
        } else {
            label.styleClass.clear()
            label.styleClass.addAll("cell", "cellS", "switchFalse")
            label.text = "False"
        }
    }
    
    /**
     * Copies stored values into the settings labels. Each toggle goes through switch, so its text
     * ends as True or False whatever the file holds.
     */
    protected fun importSettings(stage: Stage,
                                 controller: Controller) {
        // playerName
        controller.settingsTextName.text = xmlSettings.getValue(xmlSettings.keyPlayerNameShort)
        
        // port number
        controller.settingsTextPort.text = xmlSettings.getValue(xmlSettings.keyListenPort)
        
        // relay
        importSettingsSub(controller.settingsTextRelay, xmlSettings, xmlSettings.keyToggleRelay)
        
        // Relay slots are numbered 1 to 5, the same numbering writeSettings uses with setRelay.
        controller.settingsTextRelay1.text = xmlSettings.getRelay(1)
        controller.settingsTextRelay2.text = xmlSettings.getRelay(2)
        controller.settingsTextRelay3.text = xmlSettings.getRelay(3)
        controller.settingsTextRelay4.text = xmlSettings.getRelay(4)
        controller.settingsTextRelay5.text = xmlSettings.getRelay(5)
        
        controller.settingsTextLinkCh.text = xmlSettings.getValue(xmlSettings.keyLinkCh)
        
        // server address
        controller.settingsTextServerAddress.text = xmlSettings.getValue(xmlSettings.keyViewDataServerAddress)
        
        // link driver
        importSettingsSub(controller.settingsTextLinkDriver, xmlSettings, xmlSettings.keyToggleLinkDriver)
        
        // save data
        importSettingsSub(controller.settingsTextSaveData, xmlSettings, xmlSettings.keyToggleSaveData)
        
        // save csv
        importSettingsSub(controller.settingsTextSaveCsv, xmlSettings, xmlSettings.keyToggleSaveCsv)
        
        // save csv fastest
        importSettingsSub(controller.settingsTextSaveCsvFastest, xmlSettings, xmlSettings.keyToggleSaveCsvFastest)
        
        // transparent
        importSettingsSub(controller.settingsTextTransparent, xmlSettings, xmlSettings.keyToggleTransparent)
        
        // alwaysTop
        importSettingsSub(controller.settingsTextAlwaysTop, xmlSettings, xmlSettings.keyToggleAlwaysTop)
        
        // fullscreen
        importSettingsSub(controller.settingsTextFullscreen, xmlSettings, xmlSettings.keyToggleFullscreen)
    }

    /**
     * Loads one toggle and normalises it at once.
     */
    private fun importSettingsSub(label: Label, xmlSettings: XMLSettings, key: String) {
        label.text = xmlSettings.getValue(key)
        switch(label)
    }
    
    /**
     * fs comes from the fullscreen label, so importSettings must have filled it first. It is
     * passed to each lookup so that geometry is read for the current mode.
     */
    protected fun importSettingsWindow(stage: Stage,
                                       controller: Controller) {
        val fs = controller.settingsTextFullscreen.text.toBoolean()
        
        // root window
        stage.x = xmlSettings.getWinX(xmlSettings.keyWinRoot, fs, defaultX)
        stage.y = xmlSettings.getWinY(xmlSettings.keyWinRoot, fs, defaultY)
        stage.width = xmlSettings.getWinWidth(xmlSettings.keyWinRoot, fs, defaultWidth)
        stage.height = xmlSettings.getWinHeight(xmlSettings.keyWinRoot, fs, defaultHeight)
        stage.opacity = xmlSettings.getWinOpacity(xmlSettings.keyWinRoot, defaultOpacity)
        // This scale is provisional. checkSettings replaces it with 1.0 when it is outside
        // 0.5–2.0.
        rootScale = xmlSettings.getWinScale(xmlSettings.keyWinRoot, fs, defaultScale)
        controller.settingsTextScale.text = rootScale.toString()
        
        // timing
        importSettingsWindowSub(controller.timing, timingWin, xmlSettings, xmlSettings.keyWinTiming, fs)
        // Visibility is mirrored into ms.viewStats only for the data panels. The controls,
        // settings and message panels are not reported.
        ms.viewStats.timingVisible = controller.timing.isVisible
        
        // tpos
        importSettingsWindowSub(controller.tpos, tposWin, xmlSettings, xmlSettings.keyWinTrackPos, fs)
        ms.viewStats.tposVisible = controller.tpos.isVisible
        
        // multiInfo
        importSettingsWindowSub(controller.multiInfo, multiInfoWin, xmlSettings, xmlSettings.keyWinMultiInfo, fs)
        ms.viewStats.multiInfoVisible = controller.multiInfo.isVisible
        
        // fuel
        importSettingsWindowSub(controller.fuel, fuelWin, xmlSettings, xmlSettings.keyWinFuel, fs)
        ms.viewStats.fuelVisible = controller.fuel.isVisible
        
        // fastests
        importSettingsWindowSub(controller.fastests, fastestsWin, xmlSettings, xmlSettings.keyWinFastests, fs)
        ms.viewStats.fastestsVisible = controller.fastests.isVisible
        
        // laptimes
        importSettingsWindowSub(controller.laptimes, laptimesWin, xmlSettings, xmlSettings.keyWinLaptimes, fs)
        ms.viewStats.lapTimesVisible = controller.laptimes.isVisible
        
        // controls
        importSettingsWindowSub(controller.controls, controlsWin, xmlSettings, xmlSettings.keyWinControls, fs)
        
        // settings
        importSettingsWindowSub(controller.settings, settingsWin, xmlSettings, xmlSettings.keyWinSettings, fs)
        
        // message
        importSettingsWindowSub(controller.message, messageWin, xmlSettings, xmlSettings.keyWinMessage, fs)
        
        // driverData
        importSettingsWindowSub(controller.driverData, driverDataWin, xmlSettings, xmlSettings.keyWinDriverData, fs)
        ms.viewStats.driverDataVisible = controller.driverData.isVisible
        
        // compareCsv
        importSettingsWindowSub(controller.compareCsv, compareCsvWin, xmlSettings, xmlSettings.keyWinCompareCsv, fs)
        ms.viewStats.compareCsvVisible = controller.compareCsv.isVisible
    }

    /**
     * Position, visibility and scale each fall back to the panel's WindowProperties defaults when
     * the file has no value under the key.
     */
    protected fun importSettingsWindowSub(pane: Pane,
                                          window: WindowProperties,
                                          xmlSettings: XMLSettings,
                                          key: String,
                                          fs: Boolean) {
        pane.layoutX = xmlSettings.getWinX(key, fs, window.dX)
        pane.layoutY = xmlSettings.getWinY(key, fs, window.dY)

        pane.isVisible = xmlSettings.getWinVisible(key, window.dVisible)
        
        window._setScale(xmlSettings.getWinScale(key, fs, window.dScale), rootScale)
    }


    /**
     * Validates the settings label texts and writes corrected values back. Invalid fields fall
     * back to a default or to empty, and no error is raised.
     */
    protected fun checkSettings(controller: Controller) {
        var name = controller.settingsTextName.text
        var portListen = controller.settingsTextPort.text
        var relayTmp = ArrayList<String>()
        var relay = ArrayList<String>()
        relayTmp.add(controller.settingsTextRelay1.text)
        relayTmp.add(controller.settingsTextRelay2.text)
        relayTmp.add(controller.settingsTextRelay3.text)
        relayTmp.add(controller.settingsTextRelay4.text)
        relayTmp.add(controller.settingsTextRelay5.text)
        var linkCh = controller.settingsTextLinkCh.text
        var viewScale = controller.settingsTextScale.text
        var viewDataServer = controller.settingsTextServerAddress.text

        // The short name must be exactly three characters, for example "ab" falls back to
        // CommonConfig.defaultDriverNameShort.
        if (name.length != 3) {
            name = CommonConfig.defaultDriverNameShort
        }

        // The port must be 4–5 digits, else it becomes 20777. For example "8080" is kept, while
        // "123" and "80a0" are replaced.
        if (portListen.length < 4 || portListen.length > 5) {
            portListen = "20777"
        } else if (!"[0-9]*".toRegex().matches(portListen)) {
            portListen = "20777"
        }

        for (permitted in relayTmp) {
            if (!(11 <= permitted.length && permitted.length <= 128)) {
                continue
            } else if (!"[-_0-9a-z\\.]+:[0-9]+$".toRegex().matches(permitted)) {
                continue
            }
            relay.add(permitted)
        }
        while (relay.size < 5) {
            relay.add("")
        }

        // The channel must be 1–2 digits and at least 1, so "0" and "123" both become "1". The
        // regex runs before toInt, so toInt only sees digits.
        if (linkCh.length < 1 || linkCh.length > 2) {
            linkCh = "1"
        } else if (!"[0-9]*".toRegex().matches(linkCh) || linkCh.toInt() < 1) {
            linkCh = "1"
        }

        // The scale needs a leading digit, an optional dot, at most 5 characters, and a value of
        // 0.5–2.0. For example "1.25" is kept, while "2.5" and ".5" become "1.0".
        if (viewScale.length < 1 || viewScale.length > 5) {
            viewScale = "1.0"
        } else if (!"[0-9]+\\.?[0-9]*".toRegex().matches(viewScale) || viewScale.toDouble() < 0.5 || viewScale.toDouble() > 2.0) {
            viewScale = "1.0"
        }

        // The server address must be 11–128 characters, lowercase, with a letter or digit just
        // before ":port", for example "localhost:1". Anything else becomes empty.
        if (!(11 <= viewDataServer.length && viewDataServer.length <= 128)) {
            viewDataServer = ""
        } else if (!"[-_0-9a-z\\.]+[0-9a-z]:[0-9]+$".toRegex().matches(viewDataServer)) {
            viewDataServer = ""
        }

        controller.settingsTextName.text = name
        controller.settingsTextPort.text = portListen

        controller.settingsTextLinkCh.text = linkCh
        // Re-normalises every toggle, since the labels may have been edited or toggled since they
        // were loaded.
        switch(controller.settingsTextRelay)
        switch(controller.settingsTextLinkDriver)
        switch(controller.settingsTextSaveData)
        switch(controller.settingsTextSaveCsv)
        switch(controller.settingsTextSaveCsvFastest)
        switch(controller.settingsTextTransparent)
        switch(controller.settingsTextAlwaysTop)
        switch(controller.settingsTextFullscreen)

        controller.settingsTextRelay1.text = relay[0]
        controller.settingsTextRelay2.text = relay[1]
        controller.settingsTextRelay3.text = relay[2]
        controller.settingsTextRelay4.text = relay[3]
        controller.settingsTextRelay5.text = relay[4]
        controller.settingsTextServerAddress.text = viewDataServer

        // The text is rewritten from the Double, so "1" comes back as "1.0".
        rootScale = viewScale.toDouble()
        controller.settingsTextScale.text = rootScale.toString()
    }

    /**
     * Only the top-left corner is checked: an x beyond the visual width, such as 2500 on a 1920
     * screen, or a negative x, is reset to 0, and y likewise. In fullscreen the size is forced to
     * the visual bounds.
     */
    protected fun checkSettingsWindow(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
        if (stage.x < 0) { stage.x = 0.0 }
        if (stage.x > primaryScreenBounds.width) { stage.x = 0.0 }
        if (stage.y < 0) { stage.y = 0.0 }
        if (stage.y > primaryScreenBounds.height) { stage.y = 0.0 }

        if (controller.settingsTextFullscreen.text.toBoolean()) {
            if (stage.width != primaryScreenBounds.width) {
                stage.width = primaryScreenBounds.width
            }
            if (stage.height != primaryScreenBounds.height) {
                stage.height = primaryScreenBounds.height
            }
        }
    }

    /**
     * Persists the labels as they are, with no validation, so callers that need clean values run
     * checkSettings first. It raises ms.updateSettings after the write.
     */
    protected fun writeSettings(stage: Stage, controller: Controller) {
        var relay = ArrayList<String>()
        relay.add(controller.settingsTextRelay1.text)
        relay.add(controller.settingsTextRelay2.text)
        relay.add(controller.settingsTextRelay3.text)
        relay.add(controller.settingsTextRelay4.text)
        relay.add(controller.settingsTextRelay5.text)

        // The name is stored in upper case, so "abc" is saved as "ABC".
        xmlSettings.setValue(xmlSettings.keyPlayerNameShort, controller.settingsTextName.text.toUpperCase())
        xmlSettings.setValue(xmlSettings.keyListenPort, controller.settingsTextPort.text)

        // p starts at 1 to match the 1–5 relay slot numbering used by getRelay.
        var p = 1
        for (it in relay) {
            xmlSettings.setRelay(it, p++)
        }

        xmlSettings.setValue(xmlSettings.keyViewDataServerAddress, controller.settingsTextServerAddress.text)
        xmlSettings.setValue(xmlSettings.keyLinkCh, controller.settingsTextLinkCh.text)
        xmlSettings.setValue(xmlSettings.keyToggleRelay, controller.settingsTextRelay.text)
        xmlSettings.setValue(xmlSettings.keyToggleLinkDriver, controller.settingsTextLinkDriver.text)
        xmlSettings.setValue(xmlSettings.keyToggleSaveData, controller.settingsTextSaveData.text)
        xmlSettings.setValue(xmlSettings.keyToggleSaveCsv, controller.settingsTextSaveCsv.text)
        xmlSettings.setValue(xmlSettings.keyToggleSaveCsvFastest, controller.settingsTextSaveCsvFastest.text)
        xmlSettings.setValue(xmlSettings.keyToggleTransparent, controller.settingsTextTransparent.text)
        xmlSettings.setValue(xmlSettings.keyToggleAlwaysTop, controller.settingsTextAlwaysTop.text)
        xmlSettings.setValue(xmlSettings.keyToggleFullscreen, controller.settingsTextFullscreen.text)
        xmlSettings.write()
        ms.updateSettings = true
    }

    /**
     * Stores the stage geometry, opacity, root scale and every panel under the current fullscreen
     * mode, so each mode keeps its own layout.
     */
    protected fun writeSettingsWindow(stage: Stage, controller: Controller) {
        var fs = controller.settingsTextFullscreen.text.toBoolean()

        xmlSettings.setWinX(xmlSettings.keyWinRoot, stage.x, fs)
        xmlSettings.setWinY(xmlSettings.keyWinRoot, stage.y, fs)
        xmlSettings.setWinWidth(xmlSettings.keyWinRoot, stage.width, fs)
        xmlSettings.setWinHeight(xmlSettings.keyWinRoot, stage.height, fs)
        xmlSettings.setWinOpacity(xmlSettings.keyWinRoot, stage.opacity)
        xmlSettings.setWinScale(xmlSettings.keyWinRoot, rootScale, fs)

        writeSettingsWindowSub(controller.timing, timingWin, xmlSettings, xmlSettings.keyWinTiming, fs)
        writeSettingsWindowSub(controller.tpos, tposWin, xmlSettings, xmlSettings.keyWinTrackPos, fs)
        writeSettingsWindowSub(controller.multiInfo, multiInfoWin, xmlSettings, xmlSettings.keyWinMultiInfo, fs)
        writeSettingsWindowSub(controller.fuel, fuelWin, xmlSettings, xmlSettings.keyWinFuel, fs)
        writeSettingsWindowSub(controller.fastests, fastestsWin, xmlSettings, xmlSettings.keyWinFastests, fs)
        writeSettingsWindowSub(controller.laptimes, laptimesWin, xmlSettings, xmlSettings.keyWinLaptimes, fs)
        writeSettingsWindowSub(controller.controls, controlsWin, xmlSettings, xmlSettings.keyWinControls, fs)
        writeSettingsWindowSub(controller.settings, settingsWin, xmlSettings, xmlSettings.keyWinSettings, fs)
        writeSettingsWindowSub(controller.message, messageWin, xmlSettings, xmlSettings.keyWinMessage, fs)
        writeSettingsWindowSub(controller.driverData, driverDataWin, xmlSettings, xmlSettings.keyWinDriverData, fs)
        writeSettingsWindowSub(controller.compareCsv, compareCsvWin, xmlSettings, xmlSettings.keyWinCompareCsv, fs)

        xmlSettings.write()
        ms.updateSettings = true
    }


    /**
     * Saves the pane's position and visibility, and the WindowProperties scale rather than the
     * pane's own scaleX.
     */
    private fun writeSettingsWindowSub(pane: Pane, window: WindowProperties, xmlSettings: XMLSettings, key: String, fs: Boolean) {
        xmlSettings.setWinX(key, pane.layoutX, fs)
        xmlSettings.setWinY(key, pane.layoutY, fs)
        xmlSettings.setWinVisible(key, pane.isVisible)
        xmlSettings.setWinScale(key, window.scale, fs)
    }

    /**
     * Flips a toggle, for example "True" becomes "false" and switch then shows "False".
     */
    fun clickSwitch(label: Label) {
        label.text = (!label.text.toBoolean()).toString()
        switch(label)
    }

    /**
     * Clearing the classes first removes any style class the button had before, leaving only the
     * pressed style.
     */
    fun btnPressed(btn: javafx.scene.control.Button) {
        btn.styleClass.clear()
        btn.styleClass.add("buttonpressed")
    }

    fun btnReleased(btn: javafx.scene.control.Button) {
        btn.styleClass.clear()
        btn.styleClass.add("button")
    }

    abstract fun loadCsv(stage: Stage, controller: Controller)

    abstract fun loadData(stage: Stage, controller: Controller)

    abstract fun stopReplay()
    abstract fun linkDriver()

    /**
     * Reads the stored transparency flag rather than the label; the fs variable holds that flag.
     * Transparent mode clears the stage style, scene fill and root background; otherwise the stage
     * is just undecorated.
     */
    protected fun setWindowStyle(root: AnchorPane, primaryStage: Stage) {
        val fs: Boolean = xmlSettings.getValue(xmlSettings.keyToggleTransparent).toBoolean()
        if (fs) {
            primaryStage.initStyle(StageStyle.TRANSPARENT)
            primaryStage.scene.fill = Color.TRANSPARENT
            root.style = "-fx-background-color: transparent"
        } else {
            primaryStage.initStyle(StageStyle.UNDECORATED)
        }
        primaryStage.isAlwaysOnTop = xmlSettings.getValue(xmlSettings.keyToggleAlwaysTop).toBoolean()
    }

    protected fun _setRootScale() {
    }

    /**
     * Saves the current mode, then flips the fullscreen label and loads the other mode's window
     * geometry. importSettings then resets the label to the stored old value, so the second flip
     * restores the new mode before that mode's geometry and flag are written. For example,
     * windowed to fullscreen ends with "True" stored and the stage at (0, 0) sized to the screen.
     */
    fun changeWindowMode(primaryStage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
        //save settings
        writeSettingsWindow(primaryStage, controller)
        writeSettings(primaryStage, controller)

        //recover settings
        clickSwitch(controller.settingsTextFullscreen)
        importSettingsWindow(primaryStage, controller)
        importSettings(primaryStage, controller)

        //overwrite settings
        clickSwitch(controller.settingsTextFullscreen)
        writeSettingsWindow(primaryStage, controller)
        writeSettings(primaryStage, controller)

        //apply window size
        val fsi: Boolean = controller.settingsTextFullscreen.text.toBoolean()
        if (fsi) {
            primaryStage.x = 0.0
            primaryStage.y = 0.0
            primaryStage.width =  primaryScreenBounds.width
            primaryStage.height =  primaryScreenBounds.height
        }
    }

    /**
     * resetMainWindow runs first, so rootScale is already back to defaultScale when the panels are
     * reset.
     */
    fun resetAllWindows(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
        resetMainWindow(stage, controller, primaryScreenBounds)
        timingWin.reset()
        tposWin.reset()
        multiInfoWin.reset()
        fuelWin.reset()
        fastestsWin.reset()
        laptimesWin.reset()
        compareCsvWin.reset()
        messageWin.reset()
        controlsWin.reset()
        driverDataWin.reset()
        settingsWin.reset()
    }

    /**
     * Fullscreen takes the visual bounds, otherwise 1075 × 815. Opacity and root scale return to
     * 1.0.
     */
    fun resetMainWindow(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
        stage.x = defaultX
        stage.y = defaultY
        val fsi: Boolean = controller.settingsTextFullscreen.text.toBoolean()
        if (fsi) {
            stage.width =  primaryScreenBounds.width
            stage.height =  primaryScreenBounds.height
        } else {
            stage.width = defaultWidth
            stage.height = defaultHeight
        }
        stage.opacity = defaultOpacity

        rootScale = defaultScale
        controller.settingsTextScale.text = rootScale.toString()
    }

    /**
     * The pane's scale multiplies its own factor by rootScale, for example 0.8 × 1.5 = 1.2.
     */
    private fun resetWindowPositionSub(pane: Pane, x: Double, y: Double, scale: Double) {
        pane.layoutX = x
        pane.layoutY = y
        pane.scaleX = scale * rootScale
        pane.scaleY = scale * rootScale
    }

    /**
     * Validates, persists and then reimports so the labels show the stored, normalised values
     * before the doSave hook runs. Always-on-top is applied at once, while transparency, set
     * through initStyle, is not reapplied here.
     */
    fun saveSettings(primaryStage: Stage) {
        checkSettings(controller)
        writeSettings(primaryStage, controller)
        writeSettingsWindow(primaryStage, controller)
        importSettings(primaryStage, controller)
        importSettingsWindow(primaryStage, controller)
        doSave()

        primaryStage.isAlwaysOnTop = xmlSettings.getValue(xmlSettings.keyToggleAlwaysTop).toBoolean()
        controller.settings.isVisible = false
        windowLocked = false
    }

    fun cancelSettings(primaryStage: Stage) {
        // Reloading discards unsaved edits. The import, check, write and import sequence then
        // leaves the labels and the file holding the same normalised values.
        xmlSettings.load()

        //recover settings
        importSettings(primaryStage, controller)

        checkSettings(controller)
        writeSettings(primaryStage, controller)
        importSettings(primaryStage, controller)

        controller.settings.isVisible = false
        windowLocked = false
    }

    abstract fun doSave()

    fun driverRegister() {
        // Appends the stored link channel to AppConfig.driverRegister and opens the result in the
        // default browser. Desktop.browse throws when browsing is not supported on the platform.
        Desktop.getDesktop().browse(URI("%s%s".format(AppConfig.driverRegister, xmlSettings.getValue(xmlSettings.keyLinkCh))))
    }

    /**
     * Restores the normal button captions and clears the Alt state in keys.
     */
    fun keyAltRelease() {
        controller.btnLink.text = "Link"
        controller.btnReset.text = "Reset"
        controller.btnLoad.text = "LoadCSV"
        keys.keyAlt = false
    }

    /**
     * Stops the service and marks it locked before saving, so the settings are written while no
     * new view data is being built. The connections are closed, then a two-second pause (see
     * closeMsg) runs before both the platform and the JVM exit.
     */
    open fun close(stage: Stage, controller: Controller) {
        ms.viewServer = 0
        ms.lock = true
        ms.cancel()
        checkSettings(controller)
        writeSettings(stage, controller)
        writeSettingsWindow(stage, controller)
        errorWriter?.close()
        ms.comc.close(ms.comc.statClose)
        ms.coms.close(ms.coms.statClose)
        TimeUnit.SECONDS.sleep(2)
        Platform.exit()
        System.exit(0)
    }
}
