/*
 * On press, only shows the link button as pressed through app.btnPressed.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

class LinkButtonPressHandler(private val app: BaseApp): EventHandler<MouseEvent> {
    override fun handle(it: MouseEvent) {
        this.app.btnPressed(this.app.controller.btnLink)
    }
}
