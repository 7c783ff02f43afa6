/*
 * Holds session-wide world state: time, session type, track, car count and best lap and sector
 * times.
 */
package net.sellatro.f1_2017.analizer

import net.sellatro.f1_2017.lib.BestTime

class MasterDataWorld {
    var time: Float = -1f
    var raceTime: Float = 0f
    var sessionType: Int = -1
    var track_number: Int = -1
    var trackName: String = ""
    var era: Int = 0
    var num_cars: Int = 0
    var bestLapTime = BestTime()
    /**
     * Starts empty; only init fills it with one BestTime per sector.
     */
    var bestSectorTime = arrayListOf<BestTime>()

    fun init() {
        time = -1f
        raceTime = 0f
        sessionType = -1
        track_number = -1
        trackName = ""
        era = 0
        num_cars = 0
        bestLapTime = BestTime()
        // Swaps in fresh BestTime objects, then adds exactly three sector entries, so any code
        // indexing sectors needs init to have run first.
        bestSectorTime = arrayListOf<BestTime>()
        bestSectorTime.trimToSize()
        for (i in 1..3)
            bestSectorTime.add(BestTime())
    }
}
