/*
 * Exercises settings and window layout through the running program's controls. It covers the
 * settings panel's toggles and fields, the values replaced on save, the panels' drag, scale and
 * hide keys, the main window's move, resize and opacity drags, and the separate windowed and
 * fullscreen layouts. Most tests start from freshly written settings with withApp. The persistence
 * checks save, stop and then restart from the settings.xml that run left behind, or read it back
 * with XMLSettings. Modifiers are held by pressing SHIFT, CONTROL or ALT on the root around an
 * action and releasing them after, because the program reads held keys from those events.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.view.Controller
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsLayoutTest {
    /**
     * All tests share this port, which works because each stops its program before returning.
     */
    val port = 21003

    fun withApp(block: (Nekometlin) -> Unit) {
        val (app, stage) = FxSupport.start(port)
        try { block(app) } finally { FxSupport.stop(app, stage) }
    }

    // Starts again from the settings.xml that the run before saved
    fun restart(block: (Nekometlin) -> Unit) {
        // launch, not start, so the settings.xml written by the run before is kept as it is.
        val (app, stage) = FxSupport.launch()
        try { block(app) } finally { FxSupport.stop(app, stage) }
    }

    /**
     * Labels that switch between False and True on each click; all start False in the shipped
     * settings, as everyToggleKeepsItsValueThroughSettingsXml relies on.
     */
    fun toggles(c: Controller) = listOf(c.settingsTextRelay, c.settingsTextLinkDriver, c.settingsTextSaveData, c.settingsTextSaveCsv,
                                        c.settingsTextSaveCsvFastest, c.settingsTextTransparent, c.settingsTextAlwaysTop)

    /**
     * Reads the settings.xml in the working directory as the program last wrote it.
     */
    fun saved() = XMLSettings(CommonConfig.dir)

    // A key typed as the keyboard gives it: to the node that holds the focus
    fun type(app: Nekometlin, code: KeyCode, char: String) {
        // The typed character goes to whatever holds focus, which may not be the clicked node.
        // Press, typed and release are sent in the order a keyboard gives them.
        val owner = FxSupport.fx { app.root.scene.focusOwner }
        FxSupport.key(owner, code)
        FxSupport.fx { Event.fireEvent(owner, KeyEvent(KeyEvent.KEY_TYPED, char, "", KeyCode.UNDEFINED, false, false, false, false)) }
        FxSupport.key(owner, code, released = true)
    }

    @Test
    fun afterASwitchTheMainWindowKeysStayLockedAndAFieldTakesItsDigit() = withApp { app ->
        val c = app.controller
        // Digit keys on the main window hide and show these panels, so any change here would mean
        // the 3 reached the main window.
        val panels = listOf(c.timing, c.tpos, c.multiInfo, c.fuel, c.fastests, c.laptimes, c.driverData, c.compareCsv, c.message, c.controls)
        val visible = FxSupport.fx { panels.map { it.isVisible } }
        FxSupport.click(c.btnSetting)
        // A digit typed after clicking a label must neither toggle a panel nor land anywhere; the
        // next field must take its 3.
        FxSupport.click(c.settingsTextLinkDriver)
        type(app, KeyCode.DIGIT3, "3")
        FxSupport.click(c.settingsTextRelay1)
        type(app, KeyCode.DIGIT3, "3")
        FxSupport.fx {
            assertEquals("3", c.settingsTextRelay1.text)
            assertEquals(visible, panels.map { it.isVisible })
        }
    }

    @Test
    fun settingsAreSavedAppliedAndCancelled() = withApp { app ->
        val c = app.controller
        FxSupport.click(c.btnSetting)
        // Opening settings locks the main window.
        FxSupport.fx { assertTrue(c.settings.isVisible && app.windowLocked) }
        FxSupport.click(c.settingsTextRelay)
        FxSupport.click(c.settingsTextAlwaysTop)
        FxSupport.fx {
            c.settingsTextName.text = "abc"
            c.settingsTextRelay1.text = "localhost:21991"
            c.settingsTextScale.text = "1.5"
        }
        // Control is pressed and released before ENTER, so the save must see it released; ENTER
        // then saves, closes settings and unlocks the window.
        FxSupport.key(c.settingsTextName, KeyCode.CONTROL, ctrl = true)
        FxSupport.key(c.settingsTextName, KeyCode.CONTROL, released = true)
        FxSupport.key(c.settingsTextName, KeyCode.ENTER)
        FxSupport.fx {
            assertFalse(c.settings.isVisible || app.windowLocked || app.keys.keyCtrl)
            assertEquals("True", c.settingsTextRelay.text)
            // Relay is on with one target, so exactly one send socket must exist.
            assertTrue(app.controller.timing.scene.window.let { (it as javafx.stage.Stage).isAlwaysOnTop })
            assertEquals(1.5, c.timing.scaleX)
            assertEquals(1, app.tp.com.sendSocket.size)
        }
        val xml = saved()
        // The short name is stored in upper case: abc becomes ABC.
        assertEquals("ABC", xml.getValue(xml.keyPlayerNameShort))
        assertEquals("True", xml.getValue(xml.keyToggleRelay))
        assertEquals("localhost:21991", xml.getRelay(1))

        FxSupport.click(c.btnSetting)
        FxSupport.click(c.settingsTextSaveData)
        FxSupport.fx { c.settingsTextName.text = "XYZ" }
        // ESCAPE cancels: settings close without iconifying the window, and fields go back to the
        // saved values, with saveData False again after its click.
        FxSupport.key(c.settingsTextName, KeyCode.ESCAPE)
        FxSupport.fx {
            assertFalse(c.settings.isVisible || (app.root.scene.window as javafx.stage.Stage).isIconified)
            assertEquals("ABC", c.settingsTextName.text)
            assertEquals("False", c.settingsTextSaveData.text)
        }
    }

    @Test
    fun badValuesAreReplacedOnSave() = withApp { app ->
        val c = app.controller
        FxSupport.fx {
            // Each bad value and what save puts in its place: ABCD becomes ERR, 12a45 becomes
            // 20777, the bad relay is dropped and the second moves up, Localhost:4000 is cleared,
            // channel 0 becomes 1, and scale 2.5 becomes 1.0.
            c.settingsTextName.text = "ABCD"
            c.settingsTextPort.text = "12a45"
            c.settingsTextRelay1.text = "not a target"
            c.settingsTextRelay2.text = "127.0.0.1:21992"
            c.settingsTextServerAddress.text = "Localhost:4000"
            c.settingsTextLinkCh.text = "0"
            c.settingsTextScale.text = "2.5"
            app.saveSettings(app.timingWin.pane.scene.window as javafx.stage.Stage)
            assertEquals("ERR", c.settingsTextName.text)
            assertEquals("20777", c.settingsTextPort.text)
            assertEquals("127.0.0.1:21992", c.settingsTextRelay1.text)
            assertEquals("", c.settingsTextRelay2.text)
            assertEquals("", c.settingsTextServerAddress.text)
            assertEquals("1", c.settingsTextLinkCh.text)
            assertEquals("1.0", c.settingsTextScale.text)
            // 123, 100 and 0.4 are replaced as well, while localhost.example:4000 is kept as
            // typed.
            c.settingsTextPort.text = "123"
            c.settingsTextLinkCh.text = "100"
            c.settingsTextScale.text = "0.4"
            c.settingsTextServerAddress.text = "localhost.example:4000"
            app.saveSettings(app.timingWin.pane.scene.window as javafx.stage.Stage)
            assertEquals("20777", c.settingsTextPort.text)
            assertEquals("1", c.settingsTextLinkCh.text)
            assertEquals("1.0", c.settingsTextScale.text)
            assertEquals("localhost.example:4000", c.settingsTextServerAddress.text)
        }
    }

    @Test
    fun everyToggleKeepsItsValueThroughSettingsXml() {
        withApp { app ->
            val c = app.controller
            FxSupport.click(c.btnSetting)
            // Each label starts False, so one click each makes them all True before saving.
            for (label in toggles(c)) FxSupport.click(label)
            FxSupport.fx { c.settingsBtnSave.fire() }
        }
        restart { app ->
            val c = app.controller
            FxSupport.fx {
                for (label in toggles(c)) assertEquals("True", label.text)
                // Fullscreen was not clicked and stays False; always-on-top and transparency come
                // back as the stage flag and a transparent scene fill.
                assertEquals("False", c.settingsTextFullscreen.text)
                assertTrue((c.timing.scene.window as javafx.stage.Stage).isAlwaysOnTop)
                assertEquals(javafx.scene.paint.Color.TRANSPARENT, c.timing.scene.fill)
            }
        }
    }

    @Test
    fun panelsMoveScaleHideAndComeBackAtTheNextStart() {
        withApp { app ->
            val c = app.controller
            // A secondary-button drag moves a panel by the drag's delta: from (10, 10) to (110,
            // 60) gives layout (100, 50).
            FxSupport.press(c.timing, 10.0, 10.0, MouseButton.SECONDARY)
            FxSupport.mouse(c.timing, MouseEvent.MOUSE_DRAGGED, 110.0, 60.0, MouseButton.SECONDARY)
            FxSupport.mouse(c.timing, MouseEvent.MOUSE_RELEASED, 110.0, 60.0, MouseButton.SECONDARY)
            // With shift held, the secondary drag scales instead: 80 px to the right takes the
            // fuel panel to 1.2.
            FxSupport.key(app.root, KeyCode.SHIFT, shift = true)
            FxSupport.press(c.fuel, 10.0, 10.0, MouseButton.SECONDARY)
            FxSupport.mouse(c.fuel, MouseEvent.MOUSE_DRAGGED, 90.0, 10.0, MouseButton.SECONDARY)
            FxSupport.key(app.root, KeyCode.SHIFT, released = true)
            // DIGIT2 hides track positions; DIGIT4 twice toggles fuel off and back on.
            FxSupport.key(app.root, KeyCode.DIGIT2)
            FxSupport.key(app.root, KeyCode.DIGIT4)
            FxSupport.key(app.root, KeyCode.DIGIT4)
            FxSupport.fx {
                assertEquals(100.0, c.timing.layoutX)
                assertEquals(50.0, c.timing.layoutY)
                assertEquals(1.2, c.fuel.scaleX, 0.001)
                assertFalse(c.tpos.isVisible || app.ms.viewStats.tposVisible)
                assertTrue(c.fuel.isVisible && app.ms.viewStats.fuelVisible)
                // Saved before the multiInfo drag, so the restart checks the timing, fuel and
                // track-position state.
                c.settingsBtnSave.fire()
            }
            FxSupport.press(c.multiInfo, 10.0, 10.0, MouseButton.SECONDARY)
            FxSupport.mouse(c.multiInfo, MouseEvent.MOUSE_DRAGGED, 60.0, 10.0, MouseButton.SECONDARY)
            FxSupport.fx { assertEquals(50.0, c.multiInfo.layoutX) }
            // ALT held at the release puts that panel back at 0, undoing the 50 px move.
            FxSupport.key(app.root, KeyCode.ALT, alt = true)
            FxSupport.mouse(c.multiInfo, MouseEvent.MOUSE_RELEASED, 60.0, 10.0, MouseButton.SECONDARY)
            FxSupport.key(app.root, KeyCode.ALT, released = true)
            FxSupport.fx { assertEquals(0.0, c.multiInfo.layoutX) }
        }
        restart { app ->
            val c = app.controller
            FxSupport.fx {
                assertEquals(100.0, c.timing.layoutX)
                assertEquals(1.2, c.fuel.scaleX, 0.001)
                assertFalse(c.tpos.isVisible)
            }
        }
    }

    @Test
    fun theMainWindowMovesResizesFadesAndComesBackWithInitWin() = withApp { app ->
        val c = app.controller
        val stage = c.canvas.scene.window as javafx.stage.Stage
        // A plain primary drag on the canvas moves the window by dx.
        fun drag(dx: Double) {
            FxSupport.press(c.canvas, 900.0, 400.0)
            FxSupport.mouse(c.canvas, MouseEvent.MOUSE_DRAGGED, 900.0 + dx, 410.0)
            FxSupport.mouse(c.canvas, MouseEvent.MOUSE_RELEASED, 900.0 + dx, 410.0)
        }
        drag(20.0)
        // With shift held, the drag resizes instead: -75 takes the width from 1075 to 1000.
        FxSupport.key(app.root, KeyCode.SHIFT, shift = true)
        drag(-75.0)
        FxSupport.key(app.root, KeyCode.SHIFT, released = true)
        // the window system answers the width and the height apart, later; a late answer would undo the reset below
        FxSupport.waitFor { stage.scene.width == 1000.0 && stage.scene.height == 825.0 }
        // With control held, the drag changes opacity: -200 px gives 0.5.
        FxSupport.key(app.root, KeyCode.CONTROL, ctrl = true)
        drag(-200.0)
        FxSupport.key(app.root, KeyCode.CONTROL, released = true)
        FxSupport.fx {
            // Only the first drag moved the window, so x is 20.
            assertEquals(20.0, stage.x)
            assertEquals(1000.0, stage.width)
            assertEquals(0.5, stage.opacity, 0.001)
            c.timing.layoutX = 70.0
        }
        // With ALT held the Reset button turns into InitWin, which resets window position, size,
        // opacity and panel positions.
        FxSupport.key(app.root, KeyCode.ALT, alt = true)
        FxSupport.fx { assertEquals("InitWin", c.btnReset.text) }
        FxSupport.click(c.btnReset)
        FxSupport.key(app.root, KeyCode.ALT, released = true)
        FxSupport.fx {
            assertEquals(0.0, stage.x)
            assertEquals(1075.0, stage.width)
            assertEquals(1.0, stage.opacity)
            assertEquals(0.0, c.timing.layoutX)
            assertEquals("Reset", c.btnReset.text)
        }
        // ESCAPE outside settings iconifies the window.
        FxSupport.key(app.root, KeyCode.ESCAPE)
        FxSupport.fx { assertTrue(stage.isIconified) }
    }

    @Test
    fun windowedAndFullscreenLayoutsAreKeptApart() = withApp { app ->
        val c = app.controller
        // ALT+ENTER switches between windowed and fullscreen layouts.
        fun switchMode() {
            FxSupport.key(app.root, KeyCode.ALT, alt = true)
            FxSupport.key(app.root, KeyCode.ENTER, alt = true)
            FxSupport.key(app.root, KeyCode.ALT, released = true)
        }
        // Windowed timing is set to 40. Fullscreen has its own layout starting at 0 and is set to
        // 300. Each value must come back in its own mode and be saved under the same key with the
        // fullscreen flag.
        FxSupport.fx { c.timing.layoutX = 40.0 }
        switchMode()
        FxSupport.fx {
            assertEquals("True", c.settingsTextFullscreen.text)
            assertEquals(0.0, c.timing.layoutX)
            c.timing.layoutX = 300.0
        }
        switchMode()
        FxSupport.fx {
            assertEquals("False", c.settingsTextFullscreen.text)
            assertEquals(40.0, c.timing.layoutX)
        }
        val xml = saved()
        assertEquals(40.0, xml.getWinX(xml.keyWinTiming, false, -1.0))
        assertEquals(300.0, xml.getWinX(xml.keyWinTiming, true, -1.0))
    }
}
