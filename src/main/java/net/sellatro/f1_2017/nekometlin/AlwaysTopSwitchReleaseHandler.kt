/*
 * On release, passes the controller's settingsTextAlwaysTop to app.clickSwitch and leaves
 * app.windowLocked unchanged.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class AlwaysTopSwitchReleaseHandler internal constructor(private val app: BaseApp) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.clickSwitch(app.controller.settingsTextAlwaysTop)
    }
}
