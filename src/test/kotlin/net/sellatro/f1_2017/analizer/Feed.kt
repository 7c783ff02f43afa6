/*
 * Drives the program's parsing with GameSession packets, one step at a time. Each step parses a
 * packet, then recomputes race positions. A restart on the player's current lap starts a new
 * MasterData session, and then core data is derived.
 */
package net.sellatro.f1_2017.analizer

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.XMLData
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.nekometlin.FxSupport
import net.sellatro.f1_2017.stubs.GameSession
import net.sellatro.f1_2017.telemetry.TelemetryParser

// Feeds the game stand-in's packets into the program's parser and MasterData the way CoreService.exec does
class Feed(val game: GameSession, vararg settings: Pair<String, String>) {
    /**
     * The init block runs before tp and md are built, so the settings are rewritten before
     * MasterData reads XMLSettings.
     */
    init { FxSupport.settings(*settings) }
    val tp = TelemetryParser()
    val md = MasterData(tp.td, XMLSettings(CommonConfig.dir), XMLData(), CommonConfig.dir)

    fun run(steps: Int): Feed {
        repeat(steps) {
            game.step()
            tp.parseData(game.packet())
            tp.td.rpos = tp.td.getRPL()
            if (tp.td.dw.isRestart(tp.td.dcl[tp.td.dw.player_car_index].currentLapNum)) md.startSession()
            md.makeCoreData()
        }
        return this
    }

    fun car(i: Int) = md.mdcl[i]
}
