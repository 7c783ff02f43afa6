/*
 * Formatting and lookup helpers. toTime turns seconds into clock strings, toTimeSec drops the
 * milliseconds, and toTimeAuto and toTimeGap choose between the two by a threshold. getArray reads
 * lists with a fallback, and the rest build driver ids, check string lengths, format the current
 * date and load resource bundles.
 */
package net.sellatro.f1_2017.lib

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.ResourceBundle

class Funcs {
    companion object {
        /**
         * For example, 83.5 with fmt 0 gives "1:23.500". fmt 1 forces the minutes form, fmt 2
         * forces hours, and later branches overwrite earlier ones. gap 1 adds a leading plus.
         * Zero, negative, or at-or-above-laptimeMax input gives an empty string.
         */
        fun toTime(time: Float, fmt: Int, gap: Int): String {
            fun _s(fmt:String, vararg args:Any):String = java.lang.String.format(fmt,*args)

            val v = if (time > 0) time else 0f
            val h = (v / 3600).toInt()
            val m = ((v - h * 3600) / 60).toInt()
            val s = (v - h * 3600 - m * 60).toInt()
            val ms = ((v - h * 3600 - m * 60 - s) * 1000).toInt()
            var ret = ""

            if (v > 0 && v < CommonConfig.laptimeMax) {
                if (v < 60 && fmt == 0) {
                    ret = _s("%2d.%03d",s,ms)
                }
                if ((60 <= v && v < 3600) || fmt >= 1) {
                    ret = _s("%d:%02d.%03d",m,s,ms)
                }
                if (3600 <= v || fmt >= 2) {
                    ret = _s("%d:%02d:%02d.%03d",h,m,s,ms)
                }

                when (gap) {
                    1    -> ret = "+" + ret
                    else -> {}
                }
            }
            return ret
        }

        fun toTime(v: String, fmt: Int, gap: Int): String {
            return toTime(v.toFloat(),fmt,gap)
        }

        fun toTimeAuto(v: Float, fmt: Int, gap: Int, border: Int) : String {
            if (v >= border) {
                return toTimeSec(v, fmt, gap)
            }
            return toTime(v, fmt, gap)
        }

        fun toTimeAuto(v: String, fmt: Int, gap: Int, border: Int) : String {
            return toTimeAuto(v.toFloat(),fmt,gap,border)
        }

        /**
         * Cuts the last four characters, the dot and milliseconds, so "1:23.500" becomes "1:23";
         * strings of four characters or fewer come back unchanged.
         */
        fun toTimeSec(v: Float, fmt: Int, gap: Int) : String {
            val timestr = toTime(v, fmt, gap)
            if (timestr.length > 4) {
                return timestr.substring(0, timestr.length - 4)
            }
            return timestr
        }

        fun toTimeSec(v: String, fmt: Int, gap: Int) : String {
            return toTimeSec(v.toFloat(), fmt, gap)
        }

        /**
         * Values at or above the border lose their milliseconds: the border is ten minutes, or one
         * minute when gap is 1. With gap 1 a negative time is formatted by its absolute value and
         * the plus turned into a minus, e.g. -1.5 with fmt 1 gives "-0:01.500".
         */
        fun toTimeGap(time: Float, fmt: Int, gap: Int) : String {
            var timestr = ""
            var border = 60 * 10

            if (gap == 1) {
                border = 60 * 1
            }

            if (time < 0) {
                timestr = toTimeAuto(Math.abs(time), fmt, gap, border).replace('+','-')
            } else {
                timestr = toTimeAuto(time, fmt, gap, border)
            }
            return timestr
        }

        /**
         * A negative or out-of-range idx returns df instead of throwing.
         */
        private fun <T: Any> _getArray(arr: ArrayList<T>, idx: Int, df: T) : T {
            if (idx >= 0 && arr.size > idx) {
                return arr[idx]
            } else {
                return df
            }
        }

        fun getArray(arr: ArrayList<Float>, idx: Int, df: Float) : Float {
            return _getArray(arr, idx, df)
        }

        fun getArray(arr: ArrayList<Int>, idx: Int, df: Int) : Int {
            return _getArray(arr, idx, df)
        }

        fun getArray(arr: ArrayList<String>, idx: Int, df: String) : String {
            return _getArray(arr, idx, df)
        }

        /**
         * The era is truncated to an integer, e.g. 2017.0 and driverId 5 give "201705".
         */
        fun makeDriverId(era: Float, driverId: Int): String {
            return "%04d%02d".format(era.toInt(), driverId)
        }

        fun checkLength(str: String, min: Int,  max: Int): Boolean {
            return (min <= str.length && str.length <= max)
        }

        fun getDateStr(format: String) : String {
            val c = Calendar.getInstance()
            val sdf = SimpleDateFormat(format)
            return sdf.format(c.time)

        }

        fun getProperties(file: String) : ResourceBundle {
            return ResourceBundle.getBundle(file)
        }
    }
}

fun Byte.toUInt(): Int {
    return this.toInt().and(0xFF)
}
