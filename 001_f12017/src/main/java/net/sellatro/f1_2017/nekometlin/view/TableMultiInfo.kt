/*
 * Builds and colours a JavaFX grid that shows, for each wheel row, tyre pressure, tyre damage,
 * tyre temperature and brake temperature, plus a wing cell, with an extra bottom row for a
 * pressure label and a DRS indicator. It extends TableBase, reusing its pane, rows list and
 * setGridStyle/setGridValue helpers. init must run after the base init so the extra row is
 * appended after the base rows. Each setGridStyle* call first resets the cell's style classes,
 * then sets an inline CSS colour from getDamageColor or getTemperatureColor, which blend
 * background RGB channels between 0x20 and 0xe0 across threshold bands.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.control.Label
import javafx.scene.layout.GridPane

class TableMultiInfo(panel: GridPane) : TableBase(panel) {

    override val tableRows = 4

    override val colOffset = 1

    override val rowOffset = 1

    override val cDriver = 99

    override val cTyre = 99

    var cTyrePressure = 0
        private set

    val cTyreDamage = 1

    val cTyreTemp = 2

    val cBrake = 3

    val cWing = 4

    /**
     * Shares column 4 with cWing: wheel rows use it for wing, rExtra uses it for DRS.
     */
    val cDrs = 4

    var rFL = 0
        private set

    val rFR = 1

    val rRL = 2

    val rRR = 3

    /**
     * Must equal the index of the row that init appends to rows.
     */
    val rExtra = 4

    /**
     * For example, 21.5 formats as "21.5psi".
     */
    val fmtPressure = "%4.1fpsi"

    val fmtPercent = "%d%%"

    val fmtTemperature = "%d\u2103"

    /**
     * Used for floating temperatures; %.0f rounds to whole degrees.
     */
    val fmtTemperatureF = "%.0f\u2103"

    override fun init() {
        super.init()
        val rowinfo: ArrayList<Label>
        val extDummy: Label
        val extTyPr: Label
        val extDrs: Label
        val cStyle = ArrayList<String>()
        rowinfo = ArrayList<Label>()
        extDummy = Label()
        extTyPr = Label()
        extDrs = Label("DRS")

        cStyle.add("cell")
        cStyle.add("even")
        for (it in cStyle) {
            extTyPr.styleClass.add(it)
            extDrs.styleClass.add(it)
        }
        extTyPr.styleClass.add("right")
        extDrs.styleClass.add("center")

        // GridPane.add takes column then row, so these sit at columns 4 and 5, row 5, which equal
        // rowinfo indices 3 and 4 and rExtra 4 each plus the offsets of 1.
        this.pane.add(extTyPr, 4, 5)
        this.pane.add(extDrs, 5, 5)

        // Extra row: three placeholder cells, then the bias and DRS cells
        for (i in 0..2) {
            // The same extDummy Label instance fills all three slots, so rowinfo indices 0 to 2
            // refer to one node.
            rowinfo.add(extDummy)
        }
        rowinfo.add(extTyPr)
        rowinfo.add(extDrs)
        rows.add(rowinfo)
    }

    override fun reset() {
        super.reset()
        // Writes the DRS text back into the extra row after the base reset.
        setGridValue(cDrs, rExtra, "DRS")
    }

    override fun defaultStyles(): ArrayList<Array<String>> {
        val styles = ArrayList<Array<String>>()
        // Five entries, one "right" each, matching column indices 0 to 4.
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))
        styles.add(arrayOf("right"))

        return styles
    }

    fun setGridStyleDrs(drs: Int, drsAllowed: Int) {
        val al = ArrayList<String>()
        al.add("center")
        // For example drs 1 with drsAllowed 0 yields classes "drsAllowed0" and "drs1".
        al.add(String.format("drsAllowed%d", drsAllowed))
        al.add(String.format("drs%d", drs))
        setGridStyle(rExtra, cDrs, al)
    }

    /**
     * The "right" class is applied before the inline colour, and a wing value of zero or less
     * clears the colour.
     */
    fun setGridStyleWing(r: Int, wing: Int) {
        val al = ArrayList<String>()
        al.add("right")
        setGridStyle(r, cWing, al)

        if (wing > 0) {
            // 閾値：低(5%)-中(45%)-高(85%) の順に設定
            val extWing = rows[r][cWing]
            extWing.style = getDamageColor(wing, 5, 45, 85)
        } else {
            val extWing = rows[r][cWing]
            extWing.style = ""
        }
    }

    /**
     * Damage of zero or less leaves the cell without an inline colour.
     */
    fun setGridStyleTyreDamage(r: Int, tyre: Int) {
        val al = ArrayList<String>()
        al.add("right")
        setGridStyle(r, cTyreDamage, al)

        if (tyre > 0) {
            // 閾値：低(25%)-中(45%)-高(100%) の順に設定
            val extTyre = rows[r][cTyreDamage]
            extTyre.style = getDamageColor(tyre, 25, 45, 100)
        } else {
            val extTyre = rows[r][cTyreDamage]
            extTyre.style = ""
        }
    }

    fun setGridStyleTyreTemperature(r: Int, temp: Int) {
        // 閾値：低(60℃)-中(115℃)-高(128℃)-超高(145℃) の順に設定
        val al = ArrayList<String>()
        al.add("right")
        setGridStyle(r, cTyreTemp, al)
        val exTyreTemp = rows[r][cTyreTemp]
        exTyreTemp.style = getTemperatureColor(temp, 60, 115, 128, 145)
    }

    fun setGridStyleBrakeTemperature(r: Int, temp: Int) {
        // 閾値：低(0℃)-中(700℃)-高(820℃)-超高(1100℃) の順に設定
        val al = ArrayList<String>()
        al.add("right")
        setGridStyle(r, cBrake, al)
        val exTyreTemp = rows[r][cBrake]
        exTyreTemp.style = getTemperatureColor(temp, 0, 700, 820, 1100)
    }

    /**
     * Green rises toward red through p2 and fades to red by p3; worked example for tyre damage 35
     * with p1 25 and p2 45: base = 10/20 = 0.5, red = 0x20 + 0xc0*0.5 = 0x80, giving #80e020, and
     * since 35 is below (100-45)/2+45 = 72 (integer division), the text is black.
     */
    private fun getDamageColor(v: Int, p1: Int, p2: Int, p3: Int): String {
        val crmax = 0xe0.toDouble()
        val cgmax = 0xe0.toDouble()
        val crmin = 0x20.toDouble()
        val cgmin = 0x20.toDouble()
        var cr = 0.0
        var cg = 0.0
        val cb = 0x20.toDouble()
        var textColor = "ffffff"

        // crmin/cgmax -> crmax/cgmax -> crmax/cgmin と変化させる
        if (v <= p1) {
            cr = crmin
            cg = cgmax
        }
        if (p1 < v && v <= p2) {
            val base: Double = Math.abs(p1 - v).toDouble() / (p2 - p1)
            cr = crmin + (crmax - crmin) * base
            cg = cgmax
        }
        if (p2 < v && v <= p3) {
            val base: Double = Math.abs(v - p2).toDouble() / (p3 - p2)
            cr = crmax
            cg = cgmax - (cgmax - cgmin) * base
        }
        if (p3 < v) {
            cr = crmax
            cg = cgmin
        }

        // 色味が暗ければ白文字、色味が明るければ黒文字に変化させる
        if (v < (p3 - p2) / 2 + p2) {
            textColor = "000000"
        }
        val styles = String.format("-fx-text-fill: #%s; -fx-background-color: #%02x%02x%02x;",
            textColor, Math.floor(cr).toInt(), Math.floor(cg).toInt(), Math.floor(cb).toInt())

        return styles
    }

    /**
     * For tyre temperature 121 with p2 115 and p3 128: base = 6/13 ≈ 0.46, red = floor(32 +
     * 192*0.46) = 120 = 0x78, giving #78e020; 121 is below (145-128)/2+128 = 136, so the text is
     * black.
     */
    private fun getTemperatureColor(v: Int, p1: Int, p2: Int, p3: Int, p4: Int): String {
        val crmax = 0xe0.toDouble()
        val cgmax = 0xe0.toDouble()
        val cbmax = 0xe0.toDouble()
        val crmin = 0x20.toDouble()
        val cgmin = 0x20.toDouble()
        val cbmin = 0x20.toDouble()
        var cr = 0.0
        var cg = 0.0
        var cb = 0.0
        var textColor = "ffffff"

        // crmin/cgmax/cbmax -> crmin/cgmax/cbmin -> crmax/cgmax/cbmin -> crmax/cgmin/cbmin と変化させる
        if (v <= p1) {
            cr = crmin
            cg = cgmax
            cb = cbmax
        }
        if (p1 < v && v <= p2) {
            val base: Double = Math.abs(p1 - v).toDouble() / (p2 - p1)
            cr = crmin
            cb = cbmax - (cbmax - cbmin) * base
            cg = cgmax
        }
        if (p2 < v && v <= p3) {
            val base: Double = Math.abs(p2 - v).toDouble() / (p3 - p2)
            cr = crmin + (crmax - crmin) * base
            cg = cgmax
            cb = cbmin
        }
        if (p3 < v && v <= p4) {
            val base: Double = Math.abs(p3 - v).toDouble() / (p4 - p3)
            cr = crmax
            cg = cgmax - (cgmax - cgmin) * base
            cb = cbmin
        }
        if (p4 < v) {
            cr = crmax
            cg = cgmin
            cb = cbmin
        }

        // 色味が暗ければ白文字、色味が明るければ黒文字に変化させる
        if (v < (p4 - p3) / 2 + p3) {
            textColor = "000000"
        }
        val styles = String.format("-fx-text-fill: #%s; -fx-background-color: #%02x%02x%02x;",
            textColor, Math.floor(cr).toInt(), Math.floor(cg).toInt(), Math.floor(cb).toInt())

        return styles
    }

}
