package net.sellatro.f1_2017.nekometlin

import javafx.event.EventHandler
import javafx.stage.Stage
import javafx.stage.WindowEvent

/**
 * A handler for closing the application window. Shows the close message and closes <code>primaryStage</code>.
 */
internal class CloseRequestHandler(private val app: BaseApp, private val primaryStage: Stage) : EventHandler<WindowEvent>
{
    override fun handle(event: WindowEvent)
    {
        // Same message and close path as the close button, but without the settings check.
        app.controller.setMessage(app.closeMsg)
        app.close(primaryStage, app.controller)
    }
}
