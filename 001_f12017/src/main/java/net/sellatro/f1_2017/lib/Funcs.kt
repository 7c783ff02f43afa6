/*
 * Turns times given in seconds (as a Float or a numeric String) into display text and also holds
 * small lookup and formatting helpers. toTime builds the full text with milliseconds, toTimeSec
 * cuts off the last four characters, toTimeAuto picks between these two by a threshold, and
 * toTimeGap sets that threshold and the sign. The other helpers stand alone.
 */
package net.sellatro.f1_2017.lib

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.ResourceBundle

class Funcs {
	companion object {
		// 時間文字列生成
		fun toTime(time : Float, fmt : Int, gap : Int) : String {
			// Adding half a millisecond rounds to the nearest millisecond before the truncations
			// below: 83.4567 becomes 83.4572, so m=1, s=23, ms=457 and the text is "1:23.457".
			var v =  if (time > 0) time + 0.0005f else 0.0f
			var h =  (v / 3600).toInt()
			var m =  ((v - h*3600) / 60).toInt()
			var s =  (v - h*3600 - m*60).toInt()
			var ms =  ((v - h*3600 - m*60 - s) * 1000).toInt()
			var ret = ""
			// Zero, negative values and values at or above CommonConfig.laptimeMax give an empty
			// string.
			if ((0f < v)&&(v < CommonConfig.laptimeMax)) {
				// Each later branch overwrites the earlier one, so the widest format that applies
				// wins. fmt sets the smallest format: with fmt 1, 5.2 gives "0:05.200".
				if ((0 <= v) && (v < 60) && (fmt == 0)) {
					// %2d pads with a space, so 5.2 gives " 5.200".
					ret = "%2d.%03d".format(s, ms)
				}
				if (((60 <= v && v < 3600) || (fmt >= 1))) {
					ret = "%d:%02d.%03d".format(m, s, ms)
				}
				if ((3600 <= v || fmt >= 2)) {
					ret = "%d:%02d:%02d.%03d".format(h, m, s, ms)
				}
				when (gap) {
					1 -> ret = "+" + ret
				}
			}
			return ret
		}
		// 時間文字列生成
		fun toTime(v : String, fmt : Int, gap : Int) : String {
			return this.toTime(v.toFloat(), fmt, gap)
		}
		// 表示時間変換
		fun toTimeAuto(v : Float, fmt : Int, gap : Int, border : Int) : String {
			// At or above border, milliseconds are dropped, so the result shows whole seconds.
			return if (v >= border) this.toTimeSec(v, fmt, gap) else this.toTime(v, fmt, gap)
		}
		// 表示時間変換
		fun toTimeAuto(v : String, fmt : Int, gap : Int, border : Int) : String {
			return this.toTimeAuto(v.toFloat(), fmt, gap, border)
		}
		// 表示時間変換
		fun toTimeSec(v : Float, fmt : Int, gap : Int) : String {
			var timestr =  this.toTime(v, fmt, gap)
			// Drops ".mmm", so "1:23.457" becomes "1:23". An empty string stays empty.
			return if (timestr.length > 4) timestr.substring(0, timestr.length-4) else timestr
		}
		// 表示時間変換
		fun toTimeSec(v : String, fmt : Int, gap : Int) : String {
			return this.toTimeSec(v.toFloat(), fmt, gap)
		}
		// ギャップ表示変換
		fun toTimeGap(time : Float, fmt : Int, gap : Int) : String {
			var timestr = ""
			// 表示切り替え時間設定
			var border = 600
			// Gaps lose their milliseconds from 60 s on; other times keep them up to 600 s.
			if (gap == 1) {
				border = 60
			}
			// データ変換
			if (time < 0) {
				// The absolute value is formatted, then the '+' prefix that gap 1 adds becomes
				// '-'.
				timestr = this.toTimeAuto(Math.abs(time), fmt, gap, border).replace('+', '-')
			} else {
				timestr = this.toTimeAuto(time, fmt, gap, border)
			}
			return timestr
		}
		// 配列取得
		private fun <T> _getArray(arr : ArrayList<T>, idx : Int, df : T) : T {
			// A negative or too large index returns the default instead of throwing.
			return if ((idx >= 0) && (arr.size > idx)) arr[idx] else df
		}
		// Float配列取得
		fun getArray(arr : ArrayList<Float>, idx : Int, df : Float) : Float {
			return this._getArray(arr, idx, df)
		}
		// Int配列取得
		fun getArray(arr : ArrayList<Int>, idx : Int, df : Int) : Int {
			return this._getArray(arr, idx, df)
		}
		// 文字配列取得
		fun getArray(arr : ArrayList<String>, idx : Int, df : String) : String {
			return this._getArray(arr, idx, df)
		}
		// 4桁年と、2桁ドライバコード結合
		fun makeDriverId(era : Float, driverId : Int) : String {
			// Era 2017.0 and driver 5 give "201705".
			return "%04d%02d".format(era.toInt(), driverId)
		}
		// 文字列長さチェック
		fun checkLength(str : String, min : Int, max : Int) : Boolean {
			return if ((min <= str.length) && (str.length <= max)) true else false
		}
		// 日付文字列取得
		fun getDateStr(format : String) : String {
			val c : Calendar = Calendar.getInstance() // 現在の日時を取得
			val sdf : SimpleDateFormat = SimpleDateFormat(format)
			return sdf.format(c.getTime())
		}
		// 属性ファイル読み込み
		fun getProperties(file : String) : ResourceBundle {
    		// getBundle throws MissingResourceException when no bundle has this name.
    		val bundle = ResourceBundle.getBundle(file)
    		return bundle
		}
	}
}
