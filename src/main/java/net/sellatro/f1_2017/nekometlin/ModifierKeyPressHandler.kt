package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

/**
 * A handler for pressing key event. Change a label of button, key shift, ctrl and alt down.
 */
internal class ModifierKeyPressHandler(private val app: BaseApp) : EventHandler<KeyEvent>
{
    override fun handle(e: KeyEvent)
    {
        // Flags are only set here. KeyReleaseHandler clears Shift and Ctrl, and keyAltRelease
        // handles Alt.
        if (e.isShiftDown) {
            app.keys.keyShift = true
        }
        if (e.isControlDown) {
            app.keys.keyCtrl = true
        }
        // Alt relabels three buttons to show what an Alt+click on each will do.
        if (e.isAltDown) {
            app.controller.btnLink.text = "DrvReg"
            app.controller.btnReset.text = "InitWin"
            app.controller.btnLoad.text = "Load"
            app.keys.keyAlt = true
        }
    }
}
