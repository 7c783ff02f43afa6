/*
 * Lays out 99 rows of nine columns from the pane's top-left corner, with every cell carrying
 * ddLine. Column 7 is centered and the others are right-aligned.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

class TableDriverData (panel: GridPane) : TableBase(panel) {
    override val tableRows = 99
    override val colOffset = 0
    override val rowOffset = 0

    /**
     * This table has no driver column, since 99 lies past its nine columns, so setGridStyleTeam
     * must not be used on it.
     */
    override val cDriver = 99
    override val cTyre = 6

    val cLap = 0
    val cTime = 1
    val cS1 = 2
    val cS2 = 3
    val cS3 = 4
    val cKPH = 5
    val cPit = 7

    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()

        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))
        styles.add (arrayOf("center", "ddLine"))
        styles.add (arrayOf("right", "ddLine"))

        return styles
    }
}
