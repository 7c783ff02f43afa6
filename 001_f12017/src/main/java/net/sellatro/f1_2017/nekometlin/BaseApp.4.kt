package net.sellatro.f1_2017.nekometlin

import javafx.application.Application
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Stage
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.nekometlin.view.TableMultiInfo
import net.sellatro.f1_2017.nekometlin.view.WindowProperties

abstract class BaseApp : Application() {
    private val xmlSettings = XMLSettings(CommonConfig.dir)
    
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
    
    private var defaultX = 0.0
    private var defaultY = 0.0
    private val defaultWidth = 1075.0
    private val defaultHeight = 815.0
    private val defaultScale = 1.0
    private val defaultOpacity = 1.0
    
    private var rootScale = 1.0

    protected fun setMultiInfo(obj: TableMultiInfo, c: Int, fmt: String, arr: Array<Any?>) {
        obj.setGridValue(c, obj.rfl, String.format(fmt, arr[2]))
        obj.setGridValue(c, obj.rfr, String.format(fmt, arr[3]))
        obj.setGridValue(c, obj.rrl, String.format(fmt, arr[0]))
        if (arr[1] != null) {
            obj.setGridValue(c, obj.rrr, String.format(fmt, arr[1]))
        } else {
            obj.setGridValue(c, obj.rrr, "")
        }
    }
    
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
    
    protected fun importSettings(stage: Stage,
                                 controller: Controller) {
        // playerName
        controller.settingsTextName.text = xmlSettings.getValue(xmlSettings.keyPlayerNameShort)
        
        // port number
        controller.settingsTextPort.text = xmlSettings.getValue(xmlSettings.keyListenPort)
        
        // relay
        importSettingsSub(controller.settingsTextRelay, xmlSettings, xmlSettings.keyToggleRelay)
        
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

    private fun importSettingsSub(label: Label, xmlSettings: XMLSettings, key: String) {
        label.text = xmlSettings.getValue(key)
        switch(label)
    }
    
    protected fun importSettingsWindow(stage: Stage,
                                       controller: Controller) {
        val fs = controller.settingsTextFullscreen.text.toBoolean()
        
        // root window
        stage.x = xmlSettings.getWinX(xmlSettings.keyWinRoot, fs, defaultX)
        stage.y = xmlSettings.getWinY(xmlSettings.keyWinRoot, fs, defaultY)
        stage.width = xmlSettings.getWinWidth(xmlSettings.keyWinRoot, fs, defaultWidth)
        stage.height = xmlSettings.getWinHeight(xmlSettings.keyWinRoot, fs, defaultHeight)
        stage.opacity = xmlSettings.getWinOpacity(xmlSettings.keyWinRoot, defaultOpacity)
        rootScale = xmlSettings.getWinScale(xmlSettings.keyWinRoot, fs, defaultScale)
        controller.settingsTextScale.text = rootScale.toString()
        
        // timing
        importSettingsWindowSub(controller.timing as Pane, timingWin, xmlSettings, xmlSettings.keyWinTiming, fs)
        ms.viewStats.setTimingVisible(controller.timing.isVisible)
        
        // tpos
        importSettingsWindowSub(controller.tpos as Pane, tposWin, xmlSettings, xmlSettings.keyWinTrackPos, fs)
        ms.viewStats.setTposVisible(controller.tpos.isVisible)
        
        // multiInfo
        importSettingsWindowSub(controller.multiInfo as Pane, multiInfoWin, xmlSettings, xmlSettings.keyWinMultiInfo, fs)
        ms.viewStats.setMultiInfoVisible(controller.multiInfo.isVisible)
        
        // fuel
        importSettingsWindowSub(controller.fuel as Pane, fuelWin, xmlSettings, xmlSettings.keyWinFuel, fs)
        ms.viewStats.setFuelVisible(controller.fuel.isVisible)
        
        // fastests
        importSettingsWindowSub(controller.fastests as Pane, fastestsWin, xmlSettings, xmlSettings.keyWinFastests, fs)
        ms.viewStats.setFastestsVisible(controller.fastests.isVisible)
        
        // laptimes
        importSettingsWindowSub(controller.laptimes as Pane, laptimesWin, xmlSettings, xmlSettings.keyWinLaptimes, fs)
        ms.viewStats.setLapTimesVisible(controller.laptimes.isVisible)
        
        // controls
        importSettingsWindowSub(controller.controls as Pane, controlsWin, xmlSettings, xmlSettings.keyWinControls, fs)
        
        // settings
        importSettingsWindowSub(controller.settings as Pane, settingsWin, xmlSettings, xmlSettings.keyWinSettings, fs)
        
        // message
        importSettingsWindowSub(controller.message as Pane, messageWin, xmlSettings, xmlSettings.keyWinMessage, fs)
        
        // driverData
        importSettingsWindowSub(controller.driverData as Pane, driverDataWin, xmlSettings, xmlSettings.keyWinDriverData, fs)
        ms.viewStats.setDriverDataVisible(controller.driverData.isVisible)
        
        // compareCsv
        importSettingsWindowSub(controller.compareCsv as Pane, compareCsvWin, xmlSettings, xmlSettings.keyWinCompareCsv, fs)
        ms.viewStats.setCompareCsvVisible(controller.compareCsv.isVisible)
    }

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

}
