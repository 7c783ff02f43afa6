/*
 * Ends a tposWin drag: it moves to the release position, then calls reset, and only then clears
 * the app.onSubWindow flag that the press set.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class TrackPosReleaseHandler<T>(
        private val app: BaseApp
) : EventHandler<MouseEvent> where T : Event {
    override fun handle(it: MouseEvent) {
        app.tposWin.move(it, app.controller.canvas, app.keys)
        app.tposWin.reset(it, app.keys)
        app.onSubWindow = false;
    }
}
