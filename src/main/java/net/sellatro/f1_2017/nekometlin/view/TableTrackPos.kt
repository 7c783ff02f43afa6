/*
 * Styles the track-position grid, one row per car up to CommonConfig.carsMax, with position,
 * driver and distance columns aligned by defaultStyles(). setGridStylePit gives both the position
 * and distance cells the same "right" plus inpitsN classes, and reset() clears pciSave after the
 * base reset.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

import net.sellatro.f1_2017.lib.CommonConfig

class TableTrackPos(panel: GridPane) : TableBase(panel){
    override val tableRows: Int =  CommonConfig.carsMax
    override val colOffset: Int = 0
    override val rowOffset: Int = 2
    override val cTyre: Int = 99

    override val cDriver: Int = 1
    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()
        styles.add(arrayOf("right"))
        styles.add(arrayOf("left"))
        styles.add(arrayOf("right"))
        return styles
    }

    val cPos    = 0
    val cDist = 2

    var pciSave    = 0

    fun setGridStylePit(r : Int, v : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        al.add(String.format("inpits%d", v))
        setGridStyle(r, cPos, al)
        setGridStyle(r, cDist, al)
    }

    override fun reset() {
        super.reset()
        pciSave = 0
    }
}
