/*
 * Styles a five-row info grid: four rows indexed rFL to rRR, plus a fifth row that init() builds
 * from engine, bias and DRS labels and appends to rows as rExtra. Column constants index each
 * rows[r] list, and cDrs shares index 4 with cWing because the extra row puts its DRS label there.
 * Each setGridStyle* method sets classes through the inherited setGridStyle. Some then overwrite
 * the label's inline style with a colour from getDamageColor or getTemperatureColor. init() must
 * run before anything touches rExtra.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.control.Label
import javafx.scene.layout.GridPane

class TableMultiInfo(panel : GridPane) : TableBase(panel) {
    override val tableRows: Int = 4
    override val colOffset: Int = 1
    override val rowOffset: Int = 1
    override val cDriver: Int = 99
    override val cTyre: Int = 99
    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        return styles
    }

    val cTyrePressure = 0
    val cTyreDamage = 1
    val cTyreTemp = 2
    val cBrake = 3
    val cWing = 4
    val cDrs = 4
    val rFL = 0
    val rFR = 1
    val rRL = 2
    val rRR = 3
    val rExtra = 4
    val fmtPressure = "%4.1fpsi"
    val fmtPercent = "%d%%"
    val fmtTemperature = "%d\u2103"
    val fmtTemperatureF = "%.0f\u2103"

    override fun init() {
        super.init()
        val al = ArrayList<String>()

        val dummy = Label()

        val tEngine = Label()
        val tBias = Label()
        val tdrs = Label("DRS")

        al.add("cell"); al.add("even")
        for (it in al) {
            tEngine.styleClass.add(it)
            tBias.styleClass.add(it)
            tdrs.styleClass.add(it)
        }
        tEngine.styleClass.add("right")
        tBias.styleClass.add("right")
        tdrs.styleClass.add("center")

        // GridPane.add takes column then row, so each label's grid column is its list index plus
        // colOffset (2+1=3, then 4 and 5), and its grid row is rExtra plus rowOffset (4+1=5).
        pane.add (tEngine, 3, 5)
        pane.add (tBias, 4, 5)
        pane.add (tdrs, 5, 5)

        val row = ArrayList<Label>()
        // placeholders for the first columns, which have no cell in the extra row
        for (i in 0..1) row.add(dummy)
        row.add (tEngine)
        row.add (tBias)
        row.add (tdrs)
        // This row lands at index rExtra only if rows holds exactly tableRows (4) entries after
        // super.init().
        rows.add(row)
    }

    override fun reset() {
        super.reset()
        // cDrs and rExtra are both 4, so the argument order does not change which cell is written.
        setGridValue(cDrs, rExtra, "DRS")
    }

    fun setGridStyleDrs(drs : Int, drsAllowed : Int) {
        val al = ArrayList<String>()
        al.add ("center")
        al.add (String.format("drsAllowed%d", (drsAllowed)))
        al.add (String.format("drs%d", (drs)))

        setGridStyle(rExtra, cDrs, al)
    }

    fun setGridStyleWing(r : Int, wing : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cWing, al)
        // Zero or negative damage clears the inline style. With bands 5/45/85, damage 25 gives red
        // 32+192*0.5=128, so #80e020 with black text.
        if (wing > 0) rows[r][cWing].style =getDamageColor(wing, 5, 45, 85)
        else rows[r][cWing].style = ""
    }

    fun setGridStyleTyreDamage(r : Int, tyre : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cTyreDamage, al)
        // Bands are 25/45/100. Damage 80 gives green 224-192*35/55≈101, so #e06520, with white
        // text since 80 is not below 45+55/2=72 (integer division).
        if (tyre > 0) rows[r][cTyreDamage].style =getDamageColor(tyre, 25, 45, 100)
        else rows[r][cTyreDamage].style = ""
    }

    fun setGridStyleTyreTemperature(r : Int, temp : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cTyreTemp, al)
        // Always overwrites the inline style. With bands 60/115/128/145, a value of 90 gives blue
        // 224-192*30/55≈119, so #20e077, and text stays black below 136.
        rows[r][cTyreTemp].style =getTemperatureColor(temp, 60, 115, 128, 145)
    }

    fun setGridStyleBrakeTemperature(r : Int, temp : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        setGridStyle(r, cBrake, al)
        rows[r][cBrake].style =getTemperatureColor(temp, 0, 700, 820, 1100)
    }

    fun setGridStyleEngineTemperature(r : Int, temp : Int) {
        val al = ArrayList<String>()
        al.add ("right")
        // This writes column index 2, which with r = rExtra is the engine label built by init().
        setGridStyle(r, cTyreTemp, al)
        rows[r][cTyreTemp].style =getTemperatureColor(temp, 0, 120, 160, 200)
    }

    // green up to p1, fading to yellow at p2 and to red at p3
    private fun getDamageColor(v: Int, p1 : Int, p2 : Int, p3 : Int) :String {
        // Channels move between 32 and 224 with blue fixed at 32. The separate ifs cover disjoint
        // ranges when p1 < p2 < p3, so only one of them sets cr and cg.
        val crmax = 224.0; val cgmax = 224.0
        val crmin = 32.0; val cgmin = 32.0
        var cr = 0.0; var cg = 0.0; val cb = 32.0
        var textColor = "ffffff"

        if (v <= p1) {
            cr = crmin
            cg = cgmax
        }
        if (p1 < v && v <= p2) {
            val base = Math.abs(p1 - v).toDouble() / (p2 - p1).toDouble()
            cr = crmin + (crmax - crmin) * base
            cg = cgmax
        }
        if (p2 < v && v <= p3) {
            val base = Math.abs(v - p2).toDouble() / (p3 - p2).toDouble()
            cr = crmax
            cg = cgmax - (cgmax - cgmin) * base
        }
        if (p3 < v) {
            cr = crmax
            cg = cgmin
        }
        if (v < ((p3 - p2)/2) + p2) textColor = "000000"
        return String.format(
                "-fx-text-fill: #%s; -fx-background-color: #%02x%02x%02x;",
                textColor, Math.floor(cr).toInt(), Math.floor(cg).toInt(), Math.floor(cb).toInt())
    }

    // cyan up to p1, then green at p2, yellow at p3 and red at p4
    private fun getTemperatureColor(v: Int, p1 : Int, p2 : Int, p3 : Int, p4 : Int) :String {
        // Corner colours are (32,224,224) up to p1, (32,224,32) at p2, (224,224,32) at p3, and
        // (224,32,32) at p4 and above. Text turns white from the midpoint of p3..p4.
        val crmax = 224.0; val cgmax = 224.0; val cbmax = 224.0
        val crmin = 32.0; val cgmin = 32.0; val cbmin = 32.0
        var cr = 0.0; var cg = 0.0; var cb = 0.0
        var textColor = "ffffff"

        if (v <= p1) {
            cr = crmin; cg = cgmax; cb = cbmax
        }
        if (p1 < v && v <= p2) {
            val base = Math.abs(p1 - v).toDouble() / (p2 - p1).toDouble()
            cr = crmin
            cb = cbmax - (cbmax - cbmin) * base
            cg = cgmax
        }
        if (p2 < v && v <= p3) {
            val base = Math.abs(p2 - v).toDouble() / (p3 - p2).toDouble()
            cr = crmin + (crmax - crmin) * base
            cg = cgmax
            cb = cbmin
        }
        if (p3 < v && v <= p4) {
            val base = Math.abs(p3 - v).toDouble() / (p4 - p3).toDouble()
            cr = crmax
            cg = cgmax - (cgmax - cgmin) * base
            cb = cbmin
        }
        if (p4 < v) {
            cr = crmax
            cg = cgmin
            cb = cbmin
        }
        if (v < ((p4 - p3)/2) + p3) textColor  ="000000"
        return String.format(
                "-fx-text-fill: #%s; -fx-background-color: #%02x%02x%02x;",
                textColor, Math.floor(cr).toInt(), Math.floor(cg).toInt(), Math.floor(cb).toInt())
    }
}
