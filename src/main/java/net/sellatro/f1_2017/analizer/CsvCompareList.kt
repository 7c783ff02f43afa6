/*
 * Holds one reference lap of telemetry samples, loaded from a CSV file or a CSV string, and
 * matches a live lap distance to the nearest sample. Both loaders go through loadCsvCore, which
 * first calls init, so each load replaces the previous samples, title, name and lap time. search
 * keeps idx between calls, so rising distances resume from the last match.
 */
package net.sellatro.f1_2017.analizer

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.StringReader

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs

/**
 * Compare CSV file data bank.
 */
class CsvCompareList : ArrayList<CsvCompareData>() {
    // 参照されているindex番号
    var idx: Int = 0
    // グラフのタイトル
    var ccTitle: String = "Compare"
    // 選択したcsvファイル名
    var rivalName: String = "CSV"
    // ラップタイム
    var lapTime: Float = CommonConfig.laptimeMax

    /**
     *
     * 初期化
     */
    fun init() {
        // リストクリア
        this.clear()
        // リスト容量内部開放
        this.trimToSize()
        idx = 0
        ccTitle = "Compare"
        rivalName = "CSV"
        lapTime = CommonConfig.laptimeMax
    }

    /**
     *
     * csvからデータを読み込む
     * @param csvFile
     * @return 400件以上読み込めた場合はファイル名の先頭3文字、それ以外は空文字
     */
    fun loadCsv(csvFile: File): String {
        var name = ""
        if (csvFile.isFile) {
            BufferedReader(FileReader(csvFile)).use { loadCsvCore(it) }
            val lastIdx = this.size - 1
            // lastIdx >= 400 means at least 401 samples were kept; a shorter file stays loaded but
            // yields an empty name.
            if (lastIdx >= 400) {
                name = csvFile.name.substring(0, 3)
            }
        }
        return name
    }

    @Throws(IOException::class)
    fun loadCsvStr(csv: String) {
        if (csv.length > 0) {
            val reader = BufferedReader(StringReader(csv))
            loadCsvCore(reader)
            reader.close()
            // Set after loadCsvCore because its init call would reset them; the title's lap time
            // is the one read from the header.
            rivalName = "#PB"
            ccTitle = String.format("Personal Best %s", Funcs.toTime(lapTime, 0, 0))
        }
    }

    @Throws(IOException::class)
    fun loadCsvCore(reader: BufferedReader) {
        this.init()
        var line = reader.readLine()
        // A first line with exactly six fields is read as a header whose third field is the lap
        // time; otherwise lapTime stays laptimeMax. The loop below also tries this same line as a
        // record.
        val header = (line ?: "").split(",")

        if (header.size == 6) {
            lapTime = header[2].toFloat()
        }

        // Only rows whose field count matches the CsvForTelemetryApp minimum or maximum and that
        // have no leading quote become samples; a non-numeric field in such a row throws
        // NumberFormatException out of the load.
        while (line != null) {
            val data = line.split(",")

            // 先頭が'"'で始まる行は除外する
            if ((data.size == CsvForTelemetryApp.sizeRecMin || data.size == CsvForTelemetryApp.sizeRecMax) && data[0].indexOf('"') != 0) {
                val cmpData = CsvCompareData()
                cmpData.time = data[CsvForTelemetryApp.idxTime].toFloat()
                cmpData.lapDistance = data[CsvForTelemetryApp.idxDist].toFloat()
                cmpData.speed = data[CsvForTelemetryApp.idxSpeed].toFloat()
                cmpData.throttle = data[CsvForTelemetryApp.idxThrottle].toFloat()
                cmpData.brake = data[CsvForTelemetryApp.idxBrake].toFloat()
                cmpData.steer = data[CsvForTelemetryApp.idxSteer].toFloat()
                cmpData.gear = data[CsvForTelemetryApp.idxGear].toInt()
                this.add(cmpData)
            }

            line = reader.readLine()
        }
    }

    /**
     *
     * 前回の検索位置から距離が近いものを探す
     * @param dist
     * @return 見つかったデータ
     */
    fun search(dist: Float): CsvCompareData {
        val len = this.size
        var loop = true

        var loopCnt = 0

        while (loop) {
            // 最大数に達したら終了
            if (loopCnt++ >= this.size / 16) {
                loop = false
                idx = 0
            }

            // 次のindex
            val nextIdx = if (idx < len - 1) idx + 1 else 0
            val diff = Math.abs(dist - this[idx].lapDistance)
            val diff2 = Math.abs(dist - this[nextIdx].lapDistance)

            // Stops at a sample within 15 of dist that is also closer than its successor, i.e.
            // where stepping forward would no longer get closer.
            if (diff < 15 && diff < diff2) {
                // 近い距離が見つかったのでループ終了
                loop = false
            } else {
                idx = nextIdx
            }
        }
        return this[idx]
    }

    /**
     * param time
     * return true:Fast
     */
    fun isFast(time: Float): Boolean {
        // Strict comparison: a time equal to lapTime is not fast.
        return time < lapTime
    }

}
