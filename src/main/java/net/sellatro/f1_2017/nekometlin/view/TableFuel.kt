/*
 * Shows one value per named row in a single right-aligned column, starting at grid column 1, row
 * 1.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

class TableFuel (panel: GridPane) : TableBase(panel) {
    override val tableRows = 5
    override val colOffset = 1
    override val rowOffset = 1

    override val cDriver = 99
    override val cTyre = 99

    val cData = 0
    val rMix = 0
    val rLeft = 1
    val rKGpL = 2
    val rLaps = 3
    val rTarget = 4

    val fuelMix = arrayOf("Lean", "Standard", "Rich", "Max")

    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()

        styles.add(arrayOf("right"))

        return styles
    }

    /**
     * Restyles only the target cell: v=0.5 gives right and fuelplus, v=-0.5 gives right and
     * fuelminus, and zero gives only right.
     */
    fun setGridStyleFuelTarget (v: Float) {
        val names = ArrayList<String>()

        names.add ("right")
        if (v > 0) { names.add (String.format("fuelplus")) }
        if (v < 0) { names.add (String.format("fuelminus")) }

        setGridStyle(rTarget, cData, names)
    }

}
