/*
 * Holds the fastest lap found so far, with the driver, team, tyre compound and lap it came from.
 * Callers test a time with isBest and then store it with set.
 */
package net.sellatro.f1_2017.lib

import java.io.Serializable

class BestTime : Cloneable, Serializable {
    var time: Float = CommonConfig.laptimeMax
    var teamId: Int = 99
    var driverId: Int = 999
    var driverName: String = ""
    var driverNameShort: String = ""
    var tyreCompound: Int = 9
    var lap: Int = 0

    public override fun clone(): BestTime {
        return super.clone() as BestTime
    }

    /**
     * Ties count as best. Because time starts at CommonConfig.laptimeMax, any lap time up to that
     * value beats a fresh record.
     */
    fun isBest(time: Float): Boolean {
        return (time <= this.time)
    }

    fun set(t: Float, tid: Int, did: Int, dn: String, dns: String, tc: Int, l: Int) {
        time = t
        teamId = tid
        driverId = did
        driverName = dn
        driverNameShort = dns
        tyreCompound = tc
        lap = l
    }
}
