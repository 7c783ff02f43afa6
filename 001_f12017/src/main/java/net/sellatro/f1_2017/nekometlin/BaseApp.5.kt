package net.sellatro.f1_2017.nekometlin

import javafx.application.Application
import javafx.geometry.Rectangle2D
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Stage
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.nekometlin.view.WindowProperties

abstract class BaseApp: Application() {
    private val SETTINGS_LABEL_STR_ON = "ON"
    private val SETTINGS_LABEL_STR_OFF = "OFF"
    private val SETTINGS_LABEL_STR_MULTI_CSV = "MULTI CSV"
    private val SETTINGS_LABEL_STR_OTHER_CHAMPIONSHIP = "OTHER RACER"
    private val SETTINGS_LABEL_STR_TELEMETRY_ONLY = "TELEMETRY ONLY"

    private val xmlSettings = XMLSettings(CommonConfig.dir)
    lateinit var timingWin: WindowProperties
    lateinit var tposWin: WindowProperties
    lateinit var multiInfoWin: WindowProperties
    lateinit var fuelWin: WindowProperties
    lateinit var fastestsWin: WindowProperties
    lateinit var laptimesWin:WindowProperties
    lateinit var controlsWin: WindowProperties
    lateinit var settingsWin: WindowProperties
    lateinit var messageWin: WindowProperties
    lateinit var driverDataWin: WindowProperties
    lateinit var compareCsvWin: WindowProperties
    private var rootScale = 1.0

    abstract val ms: BaseService

    protected fun switch(label: Label) {
        label.text = when(label.text) {
            SETTINGS_LABEL_STR_ON -> SETTINGS_LABEL_STR_OFF
            SETTINGS_LABEL_STR_OFF -> SETTINGS_LABEL_STR_ON
            SETTINGS_LABEL_STR_OTHER_CHAMPIONSHIP -> SETTINGS_LABEL_STR_TELEMETRY_ONLY
            SETTINGS_LABEL_STR_TELEMETRY_ONLY -> SETTINGS_LABEL_STR_OTHER_CHAMPIONSHIP
            else -> {
                val on = "[oO][nN]".toRegex()
                val off = "[oO][fF][fF]".toRegex()
                if (on.matches(label.text)) SETTINGS_LABEL_STR_OFF
                else if (off.matches(label.text)) SETTINGS_LABEL_STR_ON
                else SETTINGS_LABEL_STR_ON
            }
        }
    }

    private fun writeSettingsWindowSub(pane: Pane, window: WindowProperties, xmlSettings: XMLSettings, key: String, fs: Boolean) {
        xmlSettings.setWinX(key, pane.translateX, false)
        xmlSettings.setWinY(key, pane.translateY, false)
        xmlSettings.setWinWidth(key, pane.width, false)
        xmlSettings.setWinHeight(key, pane.height, false)
        xmlSettings.setWinOpacity(key, pane.opacity)
        xmlSettings.setWinScale(key, window._scale, false)
        xmlSettings.setWinVisible(key, pane.isVisible)
    }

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

        if (name.length != 3) {
            name = CommonConfig.defaultDriverNameShort
        }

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

        if (linkCh.length < 1 || linkCh.length > 2) {
            linkCh = "1"
        } else if (!"[0-9]*".toRegex().matches(linkCh) || Integer.parseInt(linkCh) < 1) {
            linkCh = "1"
        }

        if (viewScale.length < 1 || viewScale.length > 5) {
            viewScale = "1.0"
        } else if (!"[0-9]+\\.?[0-9]*".toRegex().matches(viewScale) || java.lang.Double.parseDouble(viewScale) < 0.5 || java.lang.Double.parseDouble(viewScale) > 2.0) {
            viewScale = "1.0"
        }

        if (!(11 <= viewDataServer.length && viewDataServer.length <= 128)) {
            viewDataServer = ""
        } else if (!"[-_0-9a-z\\.]+[0-9a-z]:[0-9]+$".toRegex().matches(viewDataServer)) {
            viewDataServer = ""
        }

        controller.settingsTextName.text = name
        controller.settingsTextPort.text = portListen

        controller.settingsTextLinkCh.text = linkCh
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

        rootScale = java.lang.Double.parseDouble(viewScale)
        controller.settingsTextScale.text = rootScale.toString()
    }

    protected fun checkSettingsWindow(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
        if (stage.x < 0) { stage.x = 0.0 }
        if (stage.x > primaryScreenBounds.width) { stage.x = 0.0 }
        if (stage.y < 0) { stage.y = 0.0 }
        if (stage.y > primaryScreenBounds.height) { stage.y = 0.0 }

        if (java.lang.Boolean.parseBoolean(controller.settingsTextFullscreen.text)) {
            if (stage.width != primaryScreenBounds.width) {
                stage.width = primaryScreenBounds.width
            }
            if (stage.height != primaryScreenBounds.height) {
                stage.height = primaryScreenBounds.height
            }
        }
    }

    protected fun writeSettings(stage: Stage, controller: Controller) {
        var relay = ArrayList<String>()
        relay.add(controller.settingsTextRelay1.text)
        relay.add(controller.settingsTextRelay2.text)
        relay.add(controller.settingsTextRelay3.text)
        relay.add(controller.settingsTextRelay4.text)
        relay.add(controller.settingsTextRelay5.text)

        xmlSettings.setValue(xmlSettings.keyPlayerNameShort, controller.settingsTextName.text.toUpperCase())
        xmlSettings.setValue(xmlSettings.keyListenPort, controller.settingsTextPort.text)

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

    protected fun writeSettingsWindow(stage: Stage, controller: Controller) {
        var fs = java.lang.Boolean.parseBoolean(controller.settingsTextFullscreen.text)

        xmlSettings.setWinX(xmlSettings.keyWinRoot, stage.x, fs)
        xmlSettings.setWinY(xmlSettings.keyWinRoot, stage.y, fs)
        xmlSettings.setWinWidth(xmlSettings.keyWinRoot, stage.width, fs)
        xmlSettings.setWinHeight(xmlSettings.keyWinRoot, stage.height, fs)
        xmlSettings.setWinOpacity(xmlSettings.keyWinRoot, stage.opacity)
        xmlSettings.setWinScale(xmlSettings.keyWinRoot, rootScale, fs)

        writeSettingsWindowSub(controller.timing as Pane, timingWin, xmlSettings, xmlSettings.keyWinTiming, fs)
        writeSettingsWindowSub(controller.tpos as Pane, tposWin, xmlSettings, xmlSettings.keyWinTrackPos, fs)
        writeSettingsWindowSub(controller.multiInfo as Pane, multiInfoWin, xmlSettings, xmlSettings.keyWinMultiInfo, fs)
        writeSettingsWindowSub(controller.fuel as Pane, fuelWin, xmlSettings, xmlSettings.keyWinFuel, fs)
        writeSettingsWindowSub(controller.fastests as Pane, fastestsWin, xmlSettings, xmlSettings.keyWinFastests, fs)
        writeSettingsWindowSub(controller.laptimes as Pane, laptimesWin, xmlSettings, xmlSettings.keyWinLaptimes, fs)
        writeSettingsWindowSub(controller.controls as Pane, controlsWin, xmlSettings, xmlSettings.keyWinControls, fs)
        writeSettingsWindowSub(controller.settings as Pane, settingsWin, xmlSettings, xmlSettings.keyWinSettings, fs)
        writeSettingsWindowSub(controller.message as Pane, messageWin, xmlSettings, xmlSettings.keyWinMessage, fs)
        writeSettingsWindowSub(controller.driverData as Pane, driverDataWin, xmlSettings, xmlSettings.keyWinDriverData, fs)
        writeSettingsWindowSub(controller.compareCsv as Pane, compareCsvWin, xmlSettings, xmlSettings.keyWinCompareCsv, fs)

        xmlSettings.write()
        ms.updateSettings = true
    }

}
