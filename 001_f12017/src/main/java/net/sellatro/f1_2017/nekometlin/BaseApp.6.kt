package net.sellatro.f1_2017.nekometlin

import java.awt.Desktop
import java.io.PrintWriter
import java.net.URI
import java.util.concurrent.TimeUnit

import javafx.application.Application
import javafx.application.Platform
import javafx.geometry.Rectangle2D
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.StageStyle
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.nekometlin.view.Keys
import net.sellatro.f1_2017.nekometlin.view.WindowProperties

abstract class BaseApp : Application() {
    protected val xmlSettings = XMLSettings(CommonConfig.dir)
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

    lateinit var controller: Controller

    protected val keys = Keys()

    private fun writeSettingsWindowSub(pane: Pane, window: WindowProperties, xmlSettings: XMLSettings, key: String, fs: Boolean) {
        xmlSettings.setWinX(key, pane.layoutX, fs)
        xmlSettings.setWinY(key, pane.layoutY, fs)
        xmlSettings.setWinVisible(key, pane.isVisible)
        xmlSettings.setWinScale(key, window.getScale(), fs)
    }

    protected fun clickSwitch(label: Label) {
        label.text = (!label.text.toBoolean()).toString()
        switch_(label)
    }

    protected fun btnPressed(btn: javafx.scene.control.Button) {
        btn.styleClass.clear()
        btn.styleClass.add("buttonpressed")
    }

    protected fun btnReleased(btn: javafx.scene.control.Button) {
        btn.styleClass.clear()
        btn.styleClass.add("button")
    }

    abstract fun loadCsv(stage: Stage, controller: Controller)

    abstract fun loadData(stage: Stage, controller: Controller)

    abstract fun stopReplay()
    abstract fun linkDriver()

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

    protected var defaultX = 0.0
    protected var defaultY = 0.0
    protected val defaultWidth = 1075.0
    protected val defaultHeight = 815.0
    protected val defaultScale = 1.0
    protected val defaultOpacity = 1.0
    protected var rootScale = defaultScale

    protected fun _setRootScale() {
    }

    protected fun changeWindowMode(primaryStage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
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

    protected fun resetAllWindows(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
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

    protected fun resetMainWindow(stage: Stage, controller: Controller, primaryScreenBounds: Rectangle2D) {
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

    private fun resetWindowPositionSub(pane: Pane, x: Double, y: Double, scale: Double) {
        pane.layoutX = x
        pane.layoutY = y
        pane.scaleX = scale * rootScale
        pane.scaleY = scale * rootScale
    }

    private var windowLocked = false

    protected fun saveSettings(primaryStage: Stage) {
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

    protected fun cancelSettings(primaryStage: Stage) {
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

    protected fun driverRegister() {
        Desktop.getDesktop().browse(URI("%s%s".format(AppConfig.driverRegister, xmlSettings.getValue(xmlSettings.keyLinkCh))))
    }

    protected fun keyAltRelease() {
        controller.btnLink.text = "Link"
        controller.btnReset.text = "Reset"
        controller.btnLoad.text = "LoadCSV"
        keys.keyAlt = false
    }

    open fun close(stage: Stage, controller: Controller) {
        ms.viewServer = 0
        ms.lock = true
        ms.cancel()
        checkSettings(controller)
        writeSettings(stage, controller)
        writeSettingsWindow(stage, controller)
        if (this::errorWriter.isInitialized) {
            errorWriter.close()
        }
        ms.comc.close(ms.comc.statClose)
        ms.coms.close(ms.coms.statClose)
        TimeUnit.SECONDS.sleep(2)
        Platform.exit()
        System.exit(0)
    }
}
