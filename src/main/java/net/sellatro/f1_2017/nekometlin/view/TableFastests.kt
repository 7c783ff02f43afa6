/*
 * Holds four rows of four cells placed from grid column 1 and row 1. The driver, time and lap
 * columns are right-aligned and the tyre column is centered.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

class TableFastests(panel: GridPane) : TableBase(panel) {
    override val cDriver = 0
    override val cTyre = 3
    val cTime = 1
    val cLap = 2

    override val tableRows = 4
    override val colOffset = 1
    override val rowOffset = 1
    /**
     * Rows 1 and 3 have no named constant here.
     */
    val rLap = 0
    val rSectors = 2

    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()

        styles.add (arrayOf("right"))
        styles.add (arrayOf("right"))
        styles.add (arrayOf("right"))
        styles.add (arrayOf("center"))

        return styles
    }


}
