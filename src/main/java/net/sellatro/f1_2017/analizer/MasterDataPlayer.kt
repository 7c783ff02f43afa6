/*
 * Holds one player's identity and fuel tracking; init clears the identity fields and then calls
 * clearFuel to reset the fuel values.
 */
package net.sellatro.f1_2017.analizer

class MasterDataPlayer {
    var carIndex : Int = 0
    var driverName  : String = ""
    var driverNameShort  : String = ""
    var driverId : Int = 0

    var fuelStart : Float = 0f
    var fuelLeft : Float = 0f
    /**
     * fuelUse and fuelDistance are parallel four-slot arrays; clearFuel zeroes them in place and
     * keeps the same array objects.
     */
    var fuelUse : Array<Float> = arrayOf(0f, 0f, 0f, 0f)
    var fuelDistance : Array<Float> = arrayOf(0f, 0f, 0f, 0f)
    var fuelPrevDistance : Float = 0f

    fun clearFuel(){
        fuelStart = 0f
        fuelLeft = 0f
        for(f in fuelUse.indices) fuelUse[f] = 0f
        for(f in fuelDistance.indices) fuelDistance[f] = 0f
        fuelPrevDistance = 0f
    }

    fun init(){
        carIndex  = 0
        driverName  = ""
        driverNameShort  = ""
        driverId  = 0

        clearFuel()
    }
}
