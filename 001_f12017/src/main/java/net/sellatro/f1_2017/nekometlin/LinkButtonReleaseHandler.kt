/*
 * Restores the link button. With Alt held it calls driverRegister and then keyAltRelease;
 * otherwise it calls linkDriver.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class LinkButtonReleaseHandler<T : Event>(private val app: BaseApp) : EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        app.btnReleased(app.controller.btnLink)
        if (app.keys.keyAlt) app.driverRegister().also { app.keyAltRelease() }
        else app.linkDriver()
    }
}
