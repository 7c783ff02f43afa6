/*
 * On mouse release, clamps the main stage to at least 100 by 100 and at most the primary screen
 * bounds. A Shift resize drag can push it outside that range.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Rectangle2D
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

internal class CanvasReleaseHandler<T>(
        private val app: BaseApp,
        private val primaryStage: Stage,
        private val primaryScreenBounds: Rectangle2D
) : EventHandler<MouseEvent> where T : Event {
    override fun handle(it: MouseEvent) {
        if (primaryStage.width < 100) {
            primaryStage.width = 100.0
        }
        if (primaryStage.width > primaryScreenBounds.width) {
            primaryStage.width = primaryScreenBounds.width
        }
        if (primaryStage.height < 100) {
            primaryStage.height = 100.0
        }
        if (primaryStage.height > primaryScreenBounds.height) {
            primaryStage.height = primaryScreenBounds.height
        }
        // app.primary still holds the state from the press here, because it is only overwritten
        // below. Alt together with a primary click resets the main window.
        if (app.primary && app.keys.keyAlt) {
            app.resetMainWindow(primaryStage, app.controller, primaryScreenBounds)
        }
        app.primary = it.isPrimaryButtonDown
        app.secondary = it.isSecondaryButtonDown
    }
}
