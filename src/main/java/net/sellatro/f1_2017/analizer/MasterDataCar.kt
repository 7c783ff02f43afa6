/*
 * Keeps per-car state built from DataCar and DataWorld samples: lap and pit info, current motion,
 * speed-trap data and per-lap history lists. The constructor only creates empty lists; init must
 * run before use, because it alone adds three BestTime entries to each best-sector list and three
 * inner lists to historySectorTime, one per sector index 0 to 2. isDriving keeps a timer in
 * stopStartTime and an anchor position in lapDistance across calls, so it is meant to be called
 * repeatedly with advancing time.
 */
package net.sellatro.f1_2017.analizer

import net.sellatro.f1_2017.lib.BestTime
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.telemetry.DataCar
import net.sellatro.f1_2017.telemetry.DataWorld

/**
 * MasterData for car
 */
class MasterDataCar {
    // [Lap Info] ##################################################

    // 最終ラップタイム
    var lastLapTime = CommonConfig.laptimeMax
    // ベストラップタイム
    var bestLapTime = CommonConfig.laptimeMax
    // 周回数
    var currentLapNum = 0
    // セクタ
    var sector = 0
    // ペナルティ時間
    var penalties = 0
    // ピットステータス 0=none/1=Pitting/2=In Pit Area
    var inPits = 0
    // ピットに入った時間
    var inPitTime = 0f
    // ピットから出てた時間
    var outPitTime = 0f
    // ピットストップ数
    var pitStops = 0
    // ドライバー名
    var driverName = ""
    // ドライバー名(短縮)
    var driverNameShort = ""
    // チーム名
    var teamName = ""
    // ベストセクタータイム
    var bestSectorTime: ArrayList<BestTime>
    // ベストセクタータイム(リセット前一時保存)
    var bestSectorTimeSave: ArrayList<BestTime>

    // [CurrentMotion] #############################################

    // 総走行距離
    var totalDistance = 0f
    // ゾーン番号
    var checkPointCount = 0
    // ゾーン通過時間
    val checkPointTime: ArrayList<Float>
    // コーストップとのタイム差
    var interval = 0f
    // 速度(KPH)
    var kph = 0f
    // 周回状態における走行距離(周回開始でリセットされる)
    var lapDistance = -1.0f
    // ドライバーID
    var driverId: Int = 0

    // 車が停止したと判断するタイミング
    var stopStartTime = 0f

    // スピードトラップ用データ
    // 通過時間
    val speedTrapTime: ArrayList<Float>
    // 通過距離
    val speedTrapDist: ArrayList<Float>

    //直線最高速度
    var speedTrapKPHMax = 0f

    // 待機中のセクター番号(初期値1)
    var waitSector = 1


    // [History] ####################################################

    // 履歴保存配列の作業用ポインタ
    var historyIdx = 0
    // ラップヒストリー配列
    val historyLapNum: ArrayList<Int>
    val historyLapTime: ArrayList<Float>
    /**
     * One inner list per sector after init; the outer list is empty until init runs.
     */
    val historySectorTime: ArrayList<ArrayList<Float>>
    val historySectorTimeTmp: ArrayList<Float>
    var historyCarPositionStart = 0
    val historyCarPosition: ArrayList<Int>
    val historyTyreCompound: ArrayList<Int>
    val historyCurrentLapInvalid: ArrayList<Int>
    val historyPitLap: ArrayList<Int>
    // スピードトラップの最高速度配列
    val historySpeedTrapKPH: ArrayList<Float>

    var currentLapTime = 0f

    // 今現在運転中か否か
    var isDriving = true
    // 開始時のタイヤ種類
    var initialTyreCompound = 9
    // 開始時の距離
    var initialDistance: Float = 0f

    /**
     * The val lists are assigned once here and afterwards only cleared and refilled, so references
     * held elsewhere stay valid across init.
     */
    init {
        bestSectorTime = ArrayList()
        bestSectorTimeSave = ArrayList()
        checkPointTime = ArrayList()
        speedTrapTime = ArrayList()
        speedTrapDist = ArrayList()
        historyLapNum = ArrayList()
        historyLapTime = ArrayList()
        historySectorTime = ArrayList()
        historySectorTimeTmp = ArrayList()
        historyCarPosition = ArrayList()
        historyTyreCompound = ArrayList()
        historyCurrentLapInvalid = ArrayList()
        historyPitLap = ArrayList()
        historySpeedTrapKPH = ArrayList()
    }

    /**
     * 初期化する。
     */
    fun init() {
        lastLapTime = CommonConfig.laptimeMax
        bestLapTime = CommonConfig.laptimeMax
        currentLapNum = 0
        sector = 0
        penalties = 0
        inPits = 0
        inPitTime = 0f
        pitStops = 0
        driverName = ""
        driverNameShort = ""
        teamName = ""

        bestSectorTime.clear()
        bestSectorTime.trimToSize()
        bestSectorTimeSave.clear()
        bestSectorTimeSave.clear()

        // Three entries each, one per sector, so sector indexes 0 to 2 exist after init.
        for (n in 1..3) {
            bestSectorTime.add(BestTime())
            bestSectorTimeSave.add(BestTime())
        }

        totalDistance = 0f
        checkPointCount = 0
        checkPointTime.clear()
        checkPointTime.trimToSize()
        interval = 0f
        kph = 0f
        // -1 means no anchor yet, so the next isDriving call records the first position instead of
        // measuring movement.
        lapDistance = -1.0f
        driverId = 0
        stopStartTime = 0f
        speedTrapTime.clear()
        speedTrapTime.trimToSize()
        speedTrapDist.clear()
        speedTrapDist.trimToSize()
        speedTrapKPHMax = 0f
        waitSector = 1

        historyIdx = 0
        historyLapNum.clear()
        historyLapNum.trimToSize()
        historyLapTime.clear()
        historyLapTime.trimToSize()
        historySectorTime.clear()
        historySectorTime.trimToSize()
        historySectorTimeTmp.clear()
        historySectorTimeTmp.trimToSize()
        // Rebuilt as three empty per-sector lists after the clear above.
        for (n in 1..3) {
            historySectorTime.add(ArrayList())
        }
        historyCarPositionStart = 0
        historyCarPosition.clear()
        historyCarPosition.trimToSize()
        historyTyreCompound.clear()
        historyTyreCompound.trimToSize()
        historyCurrentLapInvalid.clear()
        historyCurrentLapInvalid.trimToSize()
        historyPitLap.clear()
        historyPitLap.trimToSize()
        historySpeedTrapKPH.clear()
        historySpeedTrapKPH.trimToSize()

        currentLapTime = 0f

        isDriving = true

        initialDistance = 0f
        initialTyreCompound = 9
    }

    /**
     * 総走行距離を設定する
     * @param dw DataWorld
     * @param dc DataCar
     */
    fun setTotalDistance(dw: DataWorld, dc: DataCar) {
        // Earlier laps count as full track lengths: track_size 5000, currentLapNum 3 and
        // lapDistance 1200 give 5000*2+1200 = 11200.
        totalDistance = dw.track_size * (dc.currentLapNum - 1) + dc.lapDistance
    }

    /**
     * @param idx History data index
     * @return 範囲外ならtrue、範囲内なら無効フラグが0のときtrue
     */
    fun isValidLap(idx: Int): Boolean {
        // Indices outside the history, negatives included, count as valid; inside it only a flag
        // of 0 is valid, so with flags [0,1] index 1 is invalid and index 5 is valid.
        if (0 <= idx && historyCurrentLapInvalid.size > idx) {
            return historyCurrentLapInvalid.get(idx) == 0
        }
        return true
    }

    /**
     *
     * 一定時間以上前回取得時と距離に変化がない場合、動いていないと判定する。
     * Race以外のセッションではピット内とトラック上で制限時間を切り替える。
     *
     * @return true:動いている false:動いていない
     */
    fun isDriving(time: Float, dc: DataCar, dw: DataWorld): Boolean {
        var ret = true

        // lapDistance is the stored anchor, not the live value; it moves only when the car is more
        // than isDrivingDist away from it, so small creeping does not restart the timer.
        val ldDiff = Math.abs(dc.lapDistance - lapDistance)
        // The negative check catches the -1 set by init, so the first call always anchors.
        if (lapDistance < 0 || ldDiff > MasterData.isDrivingDist) {
            // 以前のデータ保持していない or 走行距離に変化があった
            this.lapDistance = dc.lapDistance
            stopStartTime = time
        }
        // Time since the anchor last moved: anchored at 10 and called at 25 gives 15, which is
        // compared with the applicable limit.
        val stoptime = time - stopStartTime

        // In a race the track limit applies even in the pit; other sessions use stopLimitPit while
        // dc reports the car in the pit and stopLimitTrack otherwise.
        if (dw.isSessionRace()) {
            // 再セットするまで止まっている状態にする。
            if (stoptime > MasterData.stopLimitTrack) {
                ret = false
            }
        } else {
            if (dc.isInPit()) {
                if (stoptime > MasterData.stopLimitPit) {
                    ret = false
                }
            } else {
                if (stoptime > MasterData.stopLimitTrack) {
                    ret = false
                }
            }
        }

        // The result is also kept in the isDriving field for readers that do not call this method.
        isDriving = ret
        return isDriving
    }

    /**
     * Any nonzero inPits counts, so both 1 and 2 are in the pit; the two helpers below tell those
     * cases apart.
     */
    fun isInPit(): Boolean {
        return inPits != 0
    }

    fun isInPitLane(): Boolean {
        return inPits == 1
    }

    fun isInPitBox(): Boolean {
        return inPits == 2
    }

}
