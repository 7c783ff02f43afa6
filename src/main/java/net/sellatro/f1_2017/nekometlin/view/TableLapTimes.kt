/*
 * Lists eight rows of lap, time and a centered tyre column, placed from grid row 1 in column 0.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

class TableLapTimes(panel: GridPane) : TableBase(panel) {
    /**
     * This table has no driver column, since 99 lies past its three columns.
     */
    override val cDriver = 99
    override val cTyre = 2
    val cLap = 0
    val cTime = 1

    override val tableRows = 8
    override val colOffset = 0
    override val rowOffset = 1

    override fun defaultStyles(): ArrayList<Array<String>> {
        var styles = ArrayList<Array<String>>()

        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("center"))

        return styles
    }
}
