/*
 * Styles the per-car timing grid, one row per car up to CommonConfig.carsMax, with 15 columns
 * aligned by defaultStyles(); the tyre column, index 12, is centred. Named column indices address
 * rows[r][c]. Each setGridStyle* method builds a class list for the inherited setGridStyle or
 * addGridStyle, and setGridStyleKPH also sets an inline text colour from getKPHColor. reset()
 * clears pciSave after the base reset.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.layout.GridPane

import net.sellatro.f1_2017.lib.CommonConfig

class TableTiming (panel: GridPane) : TableBase(panel){
    override val tableRows: Int =  CommonConfig.carsMax
    override val colOffset: Int = 0
    override val rowOffset: Int = 2

    override val cTyre: Int = 12
    override val cDriver: Int = 2
    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("center"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        return styles
    }


    val cPos   = 0
    val cPosChg = 1
    val cLap = 3
    val cLapPct = 4
    val cGap = 5
    val cLast = 6
    val cBest = 7
    val cS1 = 8
    val cS2 = 9
    val cS3 = 10
    val cKPH = 11

    val cPit = 13
    val cPen = 14


    var pciSave    = 0

    fun setGridStylePosChg(r : Int, v : Int) {
        val al = ArrayList<String>()
        if (v < 0) al.add("negative")
        if (v > 0) al.add("positive")
        al.add("right")
        setGridStyle(r, cPosChg, al)
    }
    fun setGridStyleLap(r: Int, sector : Int) {
        val al = ArrayList<String>()
        al.add("right")
        setGridStyle(r, cLap, al)
        // The sector class is added only after the cLap call, so cLap gets "right" alone and
        // cLapPct gets "right" plus sectorN, e.g. sector2.
        al.add(String.format("sector%d", sector))
        setGridStyle(r, cLapPct, al)
    }
    fun setGridStyleInterval(r: Int, v : Float) {
        val al = ArrayList<String>()
        // Any gap of 1 or less, negatives included, adds the interval_drs class.
        if (v <= 1)  al.add (String.format("interval_drs", v))
        al.add ("right")
        setGridStyle(r, cGap, al)
    }
    fun setGridStyleKPH(r : Int, kph : Float) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cKPH, al)
        rows[r][cKPH].style = getKPHColor(kph)
    }
    fun setGridStylePit(r : Int, v : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cPit, al)

        val al2 = ArrayList<String>()
        // The inpitsN class, e.g. inpits1, goes through addGridStyle to both the pit and lap
        // columns, after the pit column's "right" went through setGridStyle.
        al2.add(String.format("inpits%d", v))
        addGridStyle(r, cPit, al2)
        addGridStyle(r, cLap, al2)
    }

    fun setGridStyleFastLastLap(r: Int, c : Int) {
        // This writes straight to the label's styleClass list. A repeat call adds time_fll again,
        // since JavaFX style class lists allow duplicates.
        rows[r][c].styleClass.add(("time_fll"))
    }

    // text colour from the speed, scaled between kphMin and the configured maximum
    private fun getKPHColor(kph: Float) :String {
        val kphMin = 180.0
        val res = 510
        val p1 = res / 2.0
        val p2 = res + 0.75
        val p3 = p2 - res / 12.0
        // uidx maps kphMin..kphMax onto 0..510 steps, i.e. uidx = 510*(kph-180)/(kphMax-179).
        val unit = (CommonConfig.kphMax - kphMin + 1) / res
        val uidx = ((kph - kphMin) / unit)
        var cr = 0.0; var cg = 0.0; var cb = 0.0

        // Up to uidx 255, red drops from white to cyan (uidx 255 gives #00ffff). Below kphMin,
        // uidx is negative and red exceeds 255 until it is clamped.
        if (p1 >= uidx) {
            cr = 255 - uidx
            cg = 255.0
            cb = 255.0
        }
        if (p2 >= uidx && uidx > p1) {
            // Example: uidx 300 gives red 90, green 240 and blue 165, so #5af0a5.
            cr = (uidx - p1) * 2
            cg = 255 - (uidx - p1)/3
            cb = 255 - (uidx - p1) * 2
        }
        if (uidx > p2) {
            cr = 255.0
            cg = 255 - (uidx - p3)
            cb = 0.0
        }

        var icr = Math.floor(cr).toInt(); var icg = Math.floor(cg).toInt(); var icb = Math.floor(cb).toInt()
        // Clamping keeps each channel within 0..255, so %02x always prints two hex digits.
        if (icr < 0) icr = 0
        if (icr > 255) icr = 255
        if (icg < 0) icg = 0
        if (icg > 255) icg = 255
        if (icb < 0) icb = 0
        if (icb > 255) icb = 255

        return String.format("-fx-text-fill: #%02x%02x%02x;", icr, icg, icb)
    }

    override fun reset() {
        super.reset()
        pciSave = 0
    }
}
