/*
 * Backs a JavaFX FXML view. The loader injects the annotated nodes, and initialize then wraps each
 * data grid in its matching table helper, calls that helper's init, and collects the session
 * header labels into flagHeaders. Callers later restyle those headers together through
 * setStyleFlag and replace the log text through setMessage. Both depend on initialize having run
 * first: until then flagHeaders is empty, so setStyleFlag changes nothing.
 */
package net.sellatro.f1_2017.nekometlin.view

import java.net.URL
import java.util.ResourceBundle

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox

class Controller : Initializable {

    /**
     * Root container, and the first node initialize waits on before it touches any other.
     */
    @FXML lateinit var canvas: AnchorPane

    @FXML lateinit var timing: GridPane
    @FXML lateinit var tpos: GridPane
    @FXML lateinit var multiInfo: GridPane
    @FXML lateinit var fuel: GridPane
    @FXML lateinit var fastests: GridPane
    @FXML lateinit var laptimes: GridPane

    @FXML lateinit var controls: GridPane
    @FXML lateinit var btnLink: Button
    @FXML lateinit var btnReset: Button
    @FXML lateinit var btnLoad: Button
    @FXML lateinit var btnSetting: Button
    @FXML lateinit var btnClose: Button

    @FXML lateinit var settings: GridPane
    @FXML lateinit var settingsBtnSave: Button
    @FXML lateinit var settingsBtnCancel: Button

    @FXML lateinit var message: GridPane
    @FXML lateinit var driverData: VBox
    @FXML lateinit var driverDataHead: GridPane
    @FXML lateinit var driverDataBody: GridPane

    @FXML lateinit var compareCsv: GridPane

    @FXML lateinit var tmHeadGap: Label
    @FXML lateinit var tmTrack: Label
    @FXML lateinit var tmTracksize: Label
    @FXML lateinit var tmSessiontype: Label
    @FXML lateinit var tmTime: Label
    @FXML lateinit var tmPitlimit: Label
    @FXML lateinit var tmLap: Label

    @FXML lateinit var messageLog: TextArea

    @FXML lateinit var ddTitle: Label

    @FXML lateinit var cpTitle: Label
    @FXML lateinit var cpNameYou: Label
    @FXML lateinit var cpNameRival: Label

    @FXML lateinit var settingsTextName: TextField
    @FXML lateinit var settingsTextPort: TextField
    @FXML lateinit var settingsTextRelay1: TextField
    @FXML lateinit var settingsTextRelay2: TextField
    @FXML lateinit var settingsTextRelay3: TextField
    @FXML lateinit var settingsTextRelay4: TextField
    @FXML lateinit var settingsTextRelay5: TextField
    @FXML lateinit var settingsTextLinkCh: TextField
    @FXML lateinit var settingsTextServerAddress: TextField
    @FXML lateinit var settingsTextRelay: Label
    @FXML lateinit var settingsTextLinkDriver: Label
    @FXML lateinit var settingsTextScale: TextField
    @FXML lateinit var settingsTextSaveData: Label
    @FXML lateinit var settingsTextSaveCsv: Label
    @FXML lateinit var settingsTextSaveCsvFastest: Label
    @FXML lateinit var settingsTextTransparent: Label
    @FXML lateinit var settingsTextAlwaysTop: Label
    @FXML lateinit var settingsTextFullscreen: Label

    /**
     * Each helper is built from its injected grid in initialize and stays unset until then, so
     * reading one earlier throws.
     */
    lateinit var tableTiming: TableTiming
    lateinit var tableTrackPos: TableTrackPos
    lateinit var tableMultiInfo: TableMultiInfo
    lateinit var tableFuel: TableFuel
    lateinit var tableFastests: TableFastests
    lateinit var tableLapTimes: TableLapTimes
    lateinit var tableDriverData: TableDriverData
    lateinit var tableCompareCsv: TableCompareCsv

    /**
     * Holds six session header labels in the order initialize adds them; setStyleFlag walks this
     * list.
     */
    val flagHeaders = ArrayList<Label>()

    /**
     * Runs after injection and spins in empty loops on isInitialized checks before building each
     * helper.
     */
    override fun initialize(location: URL?, resourcebundle: ResourceBundle?) {
        // Busy-wait until the FXML loader has injected the nodes
        while (!this::canvas.isInitialized) {}

        // A loop whose condition joins checks with && stops as soon as any one of the listed
        // properties is set, not when all of them are.
        while (!this::timing.isInitialized
                && !this::tableTiming.isInitialized
                && !this::tmLap.isInitialized) {}
        // Each helper is built and its init is called only after its grid has been seen as
        // injected, and the same pair repeats for each grid below.
        tableTiming = TableTiming(timing)
        tableTiming.init()
        while (!this::tpos.isInitialized) {}
        tableTrackPos = TableTrackPos(tpos)
        tableTrackPos.init()
        while (!this::multiInfo.isInitialized) {}
        tableMultiInfo = TableMultiInfo(multiInfo)
        tableMultiInfo.init()
        while (!this::fuel.isInitialized) {}
        tableFuel = TableFuel(fuel)
        tableFuel.init()
        while (!this::fastests.isInitialized) {}
        tableFastests = TableFastests(fastests)
        tableFastests.init()
        while (!this::laptimes.isInitialized) {}
        tableLapTimes = TableLapTimes(laptimes)
        tableLapTimes.init()

        // The controls, settings and message panes are only waited on here, and no helper is built
        // for them.
        while (!this::controls.isInitialized) {}
        while (!this::btnSetting.isInitialized
                && !this::btnLink.isInitialized
                && !this::btnReset.isInitialized
                && !this::btnLoad.isInitialized
                && !this::btnClose.isInitialized) {}

        while (!this::settings.isInitialized) {}
        while (!this::settingsBtnSave.isInitialized && !this::settingsBtnCancel.isInitialized) {}

        while (!this::message.isInitialized) {}

        while (!this::driverDataBody.isInitialized) {}
        // Only the body grid of the driver panel gets a helper; its head and title stay as
        // injected.
        tableDriverData = TableDriverData(driverDataBody)
        tableDriverData.init()

        while (!this::compareCsv.isInitialized && !this::cpTitle.isInitialized) {}
        tableCompareCsv = TableCompareCsv(compareCsv)
        tableCompareCsv.init()

        flagHeaders.add(tmTrack)
        flagHeaders.add(tmTracksize)
        flagHeaders.add(tmSessiontype)
        flagHeaders.add(tmTime)
        flagHeaders.add(tmLap)
        flagHeaders.add(tmPitlimit)
    }

    /**
     * Applies flag style v to every header; for example, v = 2 adds the class "flag2".
     */
    fun setStyleFlag(v: Int) {
        flagHeaders.forEach {
            // A label holding exactly four style classes loses its fourth before the new one is
            // added, so repeated calls swap that slot, while any other count only appends.
            if (it.styleClass.size == 4) it.styleClass.removeAt(3)
            it.styleClass.add(String.format("flag%d", v))
        }
    }

    fun setMessage(str:String) {
        // Replaces the whole log text rather than appending to it.
        messageLog.text = str
    }
}
