/*
 * Builds a grid of CSS-styled JavaFX labels inside a GridPane and keeps them in rows[row][column].
 * Subclasses supply the size, the grid offsets and a class list per column through defaultStyles,
 * whose length sets the column count. init must run first to create the labels. After that, the
 * setters change text and classes by table position, and reset blanks the text and restores the
 * default classes. Every restyle keeps the cell and even/odd classes.
 */
package net.sellatro.f1_2017.nekometlin.view

import javafx.scene.control.Label
import javafx.scene.layout.GridPane

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.nekometlin.AppConfig

abstract class TableBase (val pane: GridPane) {

    //row,col
    val rows: ArrayList<ArrayList<Label>> = ArrayList<ArrayList<Label>>()
    abstract val cDriver: Int
    abstract val cTyre: Int
    abstract val tableRows: Int
    abstract val colOffset: Int
    abstract val rowOffset: Int

    public open fun init () {
        for (r in 0 .. tableRows-1) {
            rows.add(makeRow())
            for ((c,v) in rows[r].withIndex()) {
                setBasicStyle(v, r)
                // Table cell (r, c) lands at grid column c + colOffset and row r + rowOffset, so
                // (0, 2) with both offsets 1 goes to column 3, row 1.
                pane.add(v, c + colOffset, r + rowOffset, 1,1)
            }
        }
    }

    public open fun reset() {
        val styles = defaultStyles()

        // styles[c] lines up because every row was built from the same defaultStyles list, one
        // entry per column.
        for ((r,r_) in rows.withIndex()) {
            for ((c,c_) in r_.withIndex()) {
                c_.text = ""
                c_.styleClass.clear()
                setBasicStyle(c_, r)
                for (style in styles[c]) {
                    c_.styleClass.add(style)
                }
            }
        }
    }

    abstract fun defaultStyles(): ArrayList<Array<String>>

    fun makeRow(): ArrayList<Label> {
        var rowTmp = ArrayList<Label>()
        val styles = defaultStyles()

        for (style in styles) {
            rowTmp.add(makeLabel(style))
        }

        return rowTmp
    }

    protected fun makeLabel (style: Array<String>): Label {
        var tmp = Label()

        for (class_ in style) {
            tmp.styleClass.add(class_)
        }

        return tmp
    }

    fun setGridStyleTeam (r: Int, v: Int, era: Int) {
        val styles = arrayListOf(String.format("team%d_%d", v, era), "driver")
        setGridStyle(r, cDriver, styles)
    }

    fun setGridStyleTime (r: Int, c: Int, t: Float, pb: Float, sb: Float) {
        val styles = ArrayList<String>()


        // Only a positive time other than laptimeMax can be highlighted: t=90.5 with sb=91.0 gives
        // time_sb, and with sb still laptimeMax and pb=92.0 it gives time_pb.
        if (t != CommonConfig.laptimeMax && t > 0) {
            if (t <= sb && sb != CommonConfig.laptimeMax) {
                styles.add(String.format("time_sb"))
            } else if (t <= pb) {
                styles.add(String.format("time_pb"))
            }
        }
        styles.add("right")
        setGridStyle(r, c, styles)
    }

    fun setGridStyleTyre (r: Int, ts: String) {
        val styles = arrayListOf("center")
        styles.add(String.format("tyre_%s", ts))
        setGridStyle(r, cTyre, styles)
    }

    fun setGridValue (c: Int, r: Int, v: Any) {
        val vs = v.toString()
        // Writes only when the text differs, so repeating the same value leaves the label
        // untouched.
        if (rows[r][c].text.compareTo(vs) != 0) {
            rows[r][c].text = v.toString()
        }
    }

    fun setGridValue (c: Int, r: Int, v: Any, len: Int) {
        // len must not exceed the text length, or substring throws.
        val vs = v.toString().substring(0,len)
        setGridValue(c, r, vs)
    }

    /**
     * Replaces every class, unlike addGridStyle, whose appended classes last until the next
     * setGridStyle or reset.
     */
    fun setGridStyle (r: Int, c: Int, s: ArrayList<String>) {
        rows[r][c].styleClass.clear()
        setBasicStyle(rows[r][c], r)
        for (css in s) {
            rows[r][c].styleClass.add(css)
        }
    }

    fun addGridStyleLapInvalid (r: Int, c: Int) {
        addGridStyleCommon(r,c,"invalidlap")
    }

    fun addGridStyleLastLapFaster (r: Int, c: Int) {
        addGridStyleCommon(r, c, "lastlapfaster")
    }

    fun addGridStyleLastLapSlower (r: Int, c: Int) {
        addGridStyleCommon(r, c, "lastlapslower")
    }

    fun addGridStylePlayer (r: Int) {
        for (c in rows[r]) {
            c.styleClass.add("player");
        }
    }

    fun addGridStyleCommon (r: Int, c: Int, str: String) {
        addGridStyle(r,c, arrayListOf(str))
    }

    fun addGridStyle (r: Int, c: Int, s: ArrayList<String>) {
        for (css in s) {
            rows[r][c].styleClass.add(css)
        }
    }

    fun removeGridStylePlayer (r: Int) {
        for (c in rows[r]) {
            c.styleClass.remove("player")
        }
    }

    fun getTyreStr (tc: Int, era: Int): String {
        // The key is tc and era joined by an underscore, so 7 and 1 give 7_1.
        val ts = String.format("%s_%s", tc, era)
        return AppConfig.tyres[ts].toString()
    }

    protected fun setBasicStyle (l: Label, r: Int) {
        l.styleClass.add("cell")
        // Parity follows the table row, so row 0 is even whatever rowOffset is.
        if (r %2 == 0) {
            l.styleClass.add("even")
        } else {
            l.styleClass.add("odd")
        }
    }
}
