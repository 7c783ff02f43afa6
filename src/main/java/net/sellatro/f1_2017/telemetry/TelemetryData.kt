/*
 * Holds per-car, player and world data. getRPL turns the car list into (index, position) pairs for
 * cars with a positive position, ordered by ascending position.
 */
package net.sellatro.f1_2017.telemetry

import java.util.Collections
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.PosData

class TelemetryData {
    var rpos = ArrayList<PosData>()
    var dcl = ArrayList<DataCar>()

    var dp = DataPlayer()
    var dw = DataWorld()

    init {
        val maxCars = CommonConfig.carsMax
        // The range is inclusive, giving exactly carsMax cars at indexes 0 to carsMax−1.
        for (i in 1..maxCars) {
            dcl.add(DataCar())
        }
    }

    fun getRPL(): ArrayList<PosData> {

        val ldp = ArrayList<PosData>()

        for (posId in 0 until dcl.size) {
            val pos = dcl[posId].carPosition
            // Example: positions [3, 0, 1] give [(2,1), (0,3)]; position 0 is left out.
            if (pos > 0) {
                ldp.add(PosData(posId, pos))
            }
        }

        Collections.sort(ldp, PosComparator())
        return ldp
    }


    class PosComparator : Comparator<PosData> {
        override fun compare(a: PosData, b: PosData): Int {
            return a.pos.compareTo(b.pos)
        }
    }

    /**
     * Orders by descending position.
     */
    class PosComparatorR : Comparator<PosData> {
        override fun compare(a: PosData, b: PosData): Int {
            return b.pos.compareTo(a.pos)
        }
    }
}
