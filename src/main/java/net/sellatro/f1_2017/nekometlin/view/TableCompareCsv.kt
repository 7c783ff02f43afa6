/*
 * Shows a two-row comparison, rival on row 0 and you on row 1, placed from grid row 2. It has a
 * centered driver column followed by six right-aligned value columns.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

class TableCompareCsv(panel: GridPane) : TableBase(panel) {
    override val tableRows = 2
    override val colOffset = 0
    override val rowOffset = 2

    /**
     * This table has no tyre column, since 99 lies past its seven columns, so setGridStyleTyre
     * must not be used on it.
     */
    override val cTyre = 99
    override val cDriver = 0

    val cGap = 1
    val cSpeed = 2
    val cThrottle = 3
    val cBrake = 4
    val cSteer = 5
    val cGear = 6

    val rRival = 0
    val rYou = 1

    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()

        styles.add(arrayOf("driver", "center"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))

        return styles
    }

    /**
     * With v=0.3 the cell gets negative and right, with v=-0.3 it gets positive and right, and
     * zero gives only right.
     */
    fun setGridStylePosNeg (c: Int, r: Int, v: Float) {
        val names = ArrayList<String>()

        if (v > 0) { names.add("negative") }
        if (v < 0) { names.add("positive") }
        names.add("right")

        setGridStyle(r, c, names)
    }
}
