/*
 * Passes the always-on-top setting text to app.clickSwitch on mouse release, then clears
 * windowLocked so canvas drags and shortcuts respond again.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class AlwaysTopSwitchReleaseHandler<T : Event>(private val app: BaseApp) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.clickSwitch(app.controller.settingsTextAlwaysTop)
        app.windowLocked = false
    }
}
