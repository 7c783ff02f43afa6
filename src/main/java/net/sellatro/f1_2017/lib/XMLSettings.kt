/*
 * Reads and writes the application's settings.xml, loading it during construction from the
 * directory passed in and failing when that file is not a readable regular file. The string fields
 * are XPath expressions into that document. Window geometry keys are built at call time from a
 * window base path, a property name and a mode segment chosen by getWindowModeKey, so windowed and
 * fullscreen layouts are stored apart. Every read and write goes through the inherited getValue
 * and setValue; getDouble and getBoolean turn empty text into the caller's default.
 */
package net.sellatro.f1_2017.lib

import java.io.File
import java.net.URL

class XMLSettings(dir: String) : XMLdom4j() {

    // Settings
    val settingFile = "settings.xml"
    /**
     * Absolute XPath keys for single settings nodes, passed straight to getValue or setValue.
     */
    val keyPlayerName = "//settings/player/name"
    val keyPlayerNameShort = "//settings/player/short"
    val keyListenPort = "//settings/telemetry/listen/port"
    val keyRelay = "//settings/telemetry/relay/target[@id='%d']"
    val keyLinkCh = "//settings/linkCh"
    val keyLinkServer = "//settings/linkServer"
    val keyToggle = "//settings/toggle"
    /**
     * Toggle keys extend keyToggle, giving for example //settings/toggle/relay.
     */
    val keyToggleRelay = String.format("%s/%s", keyToggle, "relay")
    val keyToggleLinkDriver = String.format("%s/%s", keyToggle, "linkDriver")
    val keyToggleSaveData = String.format("%s/%s", keyToggle, "saveData")
    val keyToggleSaveCsv = String.format("%s/%s", keyToggle, "saveCsv")
    val keyToggleSaveCsvFastest = String.format("%s/%s", keyToggle, "saveCsvFastest")
    val keyToggleTransparent = String.format("%s/%s", keyToggle, "transparent")
    val keyToggleAlwaysTop = String.format("%s/%s", keyToggle, "alwaysTop")
    val keyToggleFullscreen = String.format("%s/%s", keyToggle, "fullscreen")

    // Window layout
    val keyWin = "//settings/window"
    /**
     * Final path segment chosen by getWindowModeKey, so each window keeps separate geometry for
     * windowed and fullscreen mode.
     */
    val keyWinModeWindowed = "windowed"
    val keyWinModeFullscreen = "fullscreen"
    /**
     * Window base paths such as //settings/window/timing, passed as the window argument of the
     * getWin and setWin methods.
     */
    val keyWinRoot = String.format("%s/%s", keyWin, "root")
    val keyWinTiming = String.format("%s/%s", keyWin, "timing")
    val keyWinTrackPos = String.format("%s/%s", keyWin, "trackPos")
    val keyWinMultiInfo = String.format("%s/%s", keyWin, "multiInfo")
    val keyWinFuel = String.format("%s/%s", keyWin, "fuel")
    val keyWinFastests = String.format("%s/%s", keyWin, "fastests")
    val keyWinLaptimes = String.format("%s/%s", keyWin, "laptimes")
    val keyWinControls = String.format("%s/%s", keyWin, "controls")
    val keyWinSettings = String.format("%s/%s", keyWin, "settings")
    val keyWinMessage = String.format("%s/%s", keyWin, "message")
    val keyWinDriverData = String.format("%s/%s", keyWin, "driverData")
    val keyWinCompareCsv = String.format("%s/%s", keyWin, "compareCsv")

    // View data
    val keyViewDataBase = "//settings/viewdata"
    val keyViewDataServerAddress = String.format("%s/%s", keyViewDataBase, "server")

    /**
     * For dir /opt/app this is file:/opt/app/settings.xml. It is declared above init, so it is
     * already set when init reads file.path.
     */
    override val file = URL(String.format("file:%s/%s", dir, settingFile))

    // Check settings file and load, or fail if it is not a readable file.
    init {
        // A missing path or a directory throws FileSystemException, so the constructor fails
        // instead of returning an unloaded object.
        val f = File(file.path)
        if (f.isFile && f.canRead()) {
            load()
        } else {
            throw FileSystemException(f)
        }
    }

    // Get relay target
    fun getRelay(id: Int): String {
        val key = String.format(keyRelay, id)
        return getValue(key)
    }

    // Set relay target
    fun setRelay(value: String, id: Int) {
        val key = String.format(keyRelay, id)
        setValue(key, value)
    }

    // Get window X
    fun getWinX(window: String, fullscreen: Boolean, defaultValue: Double): Double {
        // getWinX(keyWinTiming, true, 0.0) reads //settings/window/timing/layoutX/fullscreen.
        val key = String.format("%s/layoutX/%s", window, getWindowModeKey(fullscreen))
        return getDouble(key, defaultValue)
    }

    // Set window X
    fun setWinX(window: String, value: Double, fullscreen: Boolean) {
        val key = String.format("%s/layoutX/%s", window, getWindowModeKey(fullscreen))
        // Stored as text, for example 12.5 becomes "12.5", which getDouble parses back.
        setValue(key, value.toString())
    }

    // Get window Y
    fun getWinY(window: String, fullscreen: Boolean, defaultValue: Double): Double {
        val key = String.format("%s/layoutY/%s", window, getWindowModeKey(fullscreen))
        return getDouble(key, defaultValue)
    }

    // Set window Y
    fun setWinY(window: String, value: Double, fullscreen: Boolean) {
        val key = String.format("%s/layoutY/%s", window, getWindowModeKey(fullscreen))
        setValue(key, value.toString())
    }

    // Get window width
    fun getWinWidth(window: String, fullscreen: Boolean, defaultValue: Double): Double {
        val key = String.format("%s/width/%s", window, getWindowModeKey(fullscreen))
        return getDouble(key, defaultValue)
    }

    // Set window width
    fun setWinWidth(window: String, value: Double, fullscreen: Boolean) {
        val key = String.format("%s/width/%s", window, getWindowModeKey(fullscreen))
        setValue(key, value.toString())
    }

    // Get window Height
    fun getWinHeight(window: String, fullscreen: Boolean, defaultValue: Double): Double {
        val key = String.format("%s/height/%s", window, getWindowModeKey(fullscreen))
        return getDouble(key, defaultValue)
    }

    // Set window height
    fun setWinHeight(window: String, value: Double, fullscreen: Boolean) {
        val key = String.format("%s/height/%s", window, getWindowModeKey(fullscreen))
        setValue(key, value.toString())
    }

    // Get scaling factor
    fun getWinScale(window: String, fullscreen: Boolean, defaultValue: Double): Double {
        val key = String.format("%s/scale/%s", window, getWindowModeKey(fullscreen))
        return getDouble(key, defaultValue)
    }

    // Set scaling factor
    fun setWinScale(window: String, value: Double, fullscreen: Boolean) {
        val key = String.format("%s/scale/%s", window, getWindowModeKey(fullscreen))
        setValue(key, value.toString())
    }

    // Get opacity
    fun getWinOpacity(window: String, defaultValue: Double): Double {
        // Opacity has no mode segment, so one value serves both windowed and fullscreen mode.
        val key = String.format("%s/opacity", window)
        return getDouble(key, defaultValue)
    }

    // Set opacity
    fun setWinOpacity(window: String, value: Double) {
        val key = String.format("%s/opacity", window)
        setValue(key, value.toString())
    }

    // Get visible
    fun getWinVisible(window: String, defaultValue: Boolean): Boolean {
        // Visibility is likewise shared by both modes.
        val key = String.format("%s/visible", window)
        return getBoolean(key, defaultValue)
    }

    // Set visible
    fun setWinVisible(window: String, value: Boolean) {
        val key = String.format("%s/visible", window)
        setValue(key, value.toString())
    }

    // Get key using by fullscreen
    fun getWindowModeKey(fullscreen: Boolean) : String {
        if (fullscreen) {
            return keyWinModeFullscreen
        }
        return keyWinModeWindowed
    }

    // Get value as double.
    fun getDouble(key: String, defaultValue: Double): Double {
        val v = getValue(key)
        if (v.isEmpty()) {
            return defaultValue
        }
        return v.toDouble()
    }

    // Get value as boolean.
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // Kotlin's toBoolean is true only for "true" in any letter case, so "yes" or "1" yield
        // false, not defaultValue.
        val v = getValue(key)
        if (v.isEmpty()) {
            return defaultValue
        }
        return v.toBoolean()
    }
}
