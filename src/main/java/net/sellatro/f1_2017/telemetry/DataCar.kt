package net.sellatro.f1_2017.telemetry

/**
 * Every field starts at zero, so a car never filled in reads as out of the pits on a valid lap.
 */
class DataCar {
    /**
     * world position in 3D space
     */
    var worldPosition:Array<Float> = arrayOf(0.0F,0.0F,0.0F)
    var lastLapTime:Float = 0.0F
    var currentLapTime:Float = 0.0F

    /**
     * personal best lap time in seconds
     */
    var bestLapTime:Float = 0.0F

    /**
     * sector 1 time in seconds
     */
    var sector1Time:Float = 0.0F

    /**
     * sector 2 time in seconds
     */
    var sector2Time:Float = 0.0F

    /**
     * distance from start line in meters
     */
    var lapDistance:Float = 0.0F

    var driverId:Int = 0
    var teamId:Int= 0

    var carPosition:Int = 0
    var currentLapNum:Int = 0

    /**
     * tire code
     */
    var tyreCompound:Int = 0

    /**
     * pit state: 0 == not in pits, 1 == pit lane, 2 == pit box
     */
    var inPits:Int = 0

    var sector:Int = 0

    /**
     * indicates when lap is invalid
     */
    var currentLapInvalid:Int = 0

    /**
     * penalties time in seconds
     */
    var penalties:Int = 0

    /**
     * when inPits is not 0 return true
     */
    fun isInPit(): Boolean {
        // Any nonzero code counts, so this can be true when neither isInPitLane nor isInPitBox is.
        return inPits!=0
    }

    /**
     * is car in pit lane
     * @return true when inPits = 1
     */
    fun isInPitLane(): Boolean {
        return inPits==1
    }

    /**
     * is in place to change tires
     * @return true when inPits=2
     */
    fun isInPitBox(): Boolean {
        return inPits==2
    }

    /**
     * when currentLapInvalid is 0 return true
     */
    fun isValidLap(): Boolean {
        // Any nonzero value marks the lap invalid, not just 1.
        return currentLapInvalid==0
    }
}
