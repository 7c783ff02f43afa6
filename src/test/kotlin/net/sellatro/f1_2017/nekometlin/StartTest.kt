/*
 * Starts the application on port 21001 through FxSupport with two pairs of settings text, then
 * checks that the window is showing and the panel layout is right. It also checks that the
 * settings fields hold the second value of each pair (NEK and 7). The finally block stops the app
 * and stage even when an assertion fails.
 */
package net.sellatro.f1_2017.nekometlin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun startBuildsThePanelsAndImportsTheSettings() {
        val (app, stage) = FxSupport.start(21001, "<short>YOU</short>" to "<short>NEK</short>", "<linkCh>1</linkCh>" to "<linkCh>7</linkCh>")
        try {
            FxSupport.fx {
                val c = app.controller
                assertTrue(stage.isShowing)
                assertEquals(20, c.tableTiming.rows.size)
                assertTrue(c.timing.isVisible && c.tpos.isVisible && c.controls.isVisible)
                assertFalse(c.settings.isVisible)
                assertEquals(930.0, c.tpos.layoutX)
                assertEquals("NEK", c.settingsTextName.text)
                assertEquals("21001", c.settingsTextPort.text)
                assertEquals("7", c.settingsTextLinkCh.text)
                assertEquals("False", c.settingsTextRelay.text)
            }
        } finally {
            FxSupport.stop(app, stage)
        }
    }
}
