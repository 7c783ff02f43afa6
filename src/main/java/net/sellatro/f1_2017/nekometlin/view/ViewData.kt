/*
 * Holds one frame of screen content as plain fields and lists of small row classes, every one
 * Serializable. A frame is filled in and then copied with clone. Clone round-trips the whole
 * object through an in-memory object stream, so the copy shares no list, row or array with the
 * original. clear then empties the original so it can be filled again.
 */
package net.sellatro.f1_2017.nekometlin.view

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

import net.sellatro.f1_2017.lib.BestTime
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.MessageBuffer

/**
 * What the screen shows, made by ViewDataMaker, painted by BaseApp.updateScreen and sent to remote viewers.
 */
class ViewData : Serializable, Cloneable {
    var msgbuf = MessageBuffer()
    var isRestart = false

    // header
    var era = 0
    var trackName = ""
    var trackSize = ""
    var sessionName = ""
    var pitLimitKPH = 0
    var pitLimitMPH = 0
    var headGap = ""
    var time = 0f
    var lap = 0
    var lapTotal = 0
    var vehicleFIAFlags = 0
    var isSessionRace = false
    var bestLapTime = BestTime()
    /**
     * Holds one BestTime per sector, three in all. clear replaces the list rather than resetting
     * its entries.
     */
    var bestSectorTime = arrayListOf(BestTime(), BestTime(), BestTime())

    // timing and track position, in race position order; pci is the player's row
    var pci = 0
    var pos = ArrayList<Int>()
    var tt = ArrayList<VDTimingTable>()
    var tposDist = ArrayList<Int>()
    var tp = ArrayList<VDTrackPositionTable>()

    var mi = VDMultiInfo()
    var fu = VDFuel()
    var lt = ArrayList<VDLapTimesTable>()

    // driver data; ddIdx is the timing row of the driver shown
    var ddTitleLabel = ""
    var ddIdx = 0
    var dd = ArrayList<VDDriverData>()

    // compare: cc[0] the rival, cc[1] the player
    var ccTitle = "Compare"
    var ccComp = false
    var cc = ArrayList<VDCompareCsvTable>()

    class VDTimingTable : Serializable {
        var posChg = 0
        var driverNameShort = ""
        var teamId = 0
        var lap = 0
        var lapPct = 0
        var sector = 0
        var lapInvalid = 0
        var isDriving = true
        var interval = 0f
        var lastLapTime = 0f
        var lastLapInvalid = 0
        var lastLapDiff = 0f
        var bestLapTime = 0f
        var sector1Time = 0f
        var sector2Time = 0f
        var sector3Time = 0f
        // Best sector times start at CommonConfig.laptimeMax. Funcs.toTime formats that value as
        // an empty string, so a sector without a best shows blank.
        var bestSector1Time = CommonConfig.laptimeMax
        var bestSector2Time = CommonConfig.laptimeMax
        var bestSector3Time = CommonConfig.laptimeMax
        var speedTrapKPHMax = 0f
        var ts = ""
        var lastPitLap = 0
        var pitStr = ""
        var inPits = 0
        var penalties = 0
    }

    class VDTrackPositionTable : Serializable {
        var cp = ""
        var dns = ""
        var dist = ""
        var tid = 0
        var inPits = 0
    }

    class VDMultiInfo : Serializable {
        /**
         * Each of these arrays holds four values.
         */
        var tyresPressure = arrayOf(0f, 0f, 0f, 0f)
        var tyresDamage = arrayOf(0, 0, 0, 0)
        var tyresTemperature = arrayOf(0, 0, 0, 0)
        var brakesTemp = arrayOf(0f, 0f, 0f, 0f)
        var rearWingDamage = 0
        var frontLeftWingDamage = 0
        var frontRightWingDamage = 0
        var frontBrakeBias = 0
        var drs = 0
        var drsAllowed = 0
    }

    class VDFuel : Serializable {
        var fuelMix = 0
        var fuelInTank = 0f
        var fuelPerLap = 0f
        var fuelLeftLaps = 0f
        var fuelTarget = 0f
    }

    class VDLapTimesTable : Serializable {
        var lap = 0
        var lapTime = 0f
        var lapInvalid = 0
        var tyreCompound = 9
    }

    class VDDriverData : Serializable {
        var lap = 0
        /**
         * Unset times start at laptimeMax, so they format as empty text until a real time is
         * stored.
         */
        var lapTime = CommonConfig.laptimeMax
        var sector1Time = CommonConfig.laptimeMax
        var sector2Time = CommonConfig.laptimeMax
        var sector3Time = CommonConfig.laptimeMax
        var speedTrapKPH = 0f
        var lapInvalid = 0
        var tyreCompound = 9
        var pit = ""
        var previousLapDiff = 0
        var previousS1Diff = 0
        var previousS2Diff = 0
        var previousS3Diff = 0
    }

    class VDCompareCsvTable : Serializable {
        var name = ""
        var gap = 0f
        var speed = 0f
        var throttle = 0f
        var brake = 0f
        var steer = 0f
        var steerDirection = ""
        var gear = 0
    }

    // Empties what is made anew for every frame; the compare title is kept
    fun clear() {
        // Header fields such as trackName, era and pci, along with ddTitleLabel and ddIdx, are not
        // reset here. They carry over to the next frame unless the maker overwrites them.
        msgbuf.clear()
        isRestart = false
        bestLapTime = BestTime()
        bestSectorTime = arrayListOf(BestTime(), BestTime(), BestTime())
        pos.clear()
        tt.clear()
        tposDist.clear()
        tp.clear()
        mi = VDMultiInfo()
        fu = VDFuel()
        lt.clear()
        dd.clear()
        cc.clear()
        // ccComp is reset while ccTitle keeps its value.
        ccComp = false
    }

    // A deep copy, so that the copy can be painted or sent while this one is made anew
    public override fun clone(): ViewData {
        // Serializing the whole tree requires every referenced class, MessageBuffer and BestTime
        // included, to be Serializable; otherwise writeObject throws NotSerializableException.
        val bos = ByteArrayOutputStream()
        ObjectOutputStream(bos).use { it.writeObject(this) }
        // use closes each stream after its single read or write. The cast holds because these
        // bytes contain exactly the ViewData written above.
        return ObjectInputStream(ByteArrayInputStream(bos.toByteArray())).use { it.readObject() as ViewData }
    }
}
