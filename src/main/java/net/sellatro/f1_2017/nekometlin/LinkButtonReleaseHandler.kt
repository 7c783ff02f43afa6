/*
 * On release, shows the link button as released; with Alt held it registers a driver and ends the
 * Alt state, and without Alt it calls linkDriver.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class LinkButtonReleaseHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.btnReleased(this.app.controller.btnLink)
        if (this.app.keys.keyAlt) {
            this.app.driverRegister()
            this.app.keyAltRelease()
        } else {
            this.app.linkDriver()
        }
    }
}
