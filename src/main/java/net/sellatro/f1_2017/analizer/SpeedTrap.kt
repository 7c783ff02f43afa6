/*
 * Measures each car's speed at a speed trap. calc collects (lap time, lap distance) samples while
 * the car is inside the window before the trap end. Once the car passes the end, getKPH turns
 * those samples into one km/h value, which is stored in the car's history, and the samples are
 * cleared. getKPH builds candidate speeds from pairs of samples, keeps runs of consistent values
 * and averages what it accepts.
 */
package net.sellatro.f1_2017.analizer

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.telemetry.DataCar
import net.sellatro.f1_2017.telemetry.TelemetryData

class SpeedTrap(val mdct: MasterDataControl) {

    /**
     * Carries an accepted speed and the length of its longest consistent run; getKPH reads only
     * kph.
     */
    class SpeedData(val kph : Float, val cnt:Int)

    //
    // スピードトラップポイントの通過状況確認
    //
    public fun calc(td: TelemetryData, dc: DataCar, mdc: MasterDataCar, spdTrapEnd : Int) {
        val ts = td.dw.track_size
        val ld = dc.lapDistance
        val clt = dc.currentLapTime
        val cln = dc.currentLapNum
        val spdTrapStart = spdTrapEnd - MasterData.speedTrapRange
        /**
         * Covers a window that wraps past the lap start: with ts=5000, end=100 and a range of 300,
         * start is -200, so distances 4800 to 5000 also count.
         */
        val spdTrapStartPrev = spdTrapStart + ts

        if((spdTrapEnd >= ld && ld >= spdTrapStart) || (ts >= ld && ld >= spdTrapStartPrev ) ) {
            if(mdc.speedTrapTime.size < MasterData.speedTrapDataMax){
                mdc.speedTrapTime.add(clt)
                mdc.speedTrapDist.add(ld)
            }
        }
        if(spdTrapEnd < ld && ld < (spdTrapEnd + MasterData.speedDetectRange)){
            if(mdc.speedTrapTime.size >= MasterData.speedTrapDataMin){
                val kph = getKPH(cln, mdc)
                // Removes the entry at historyIdx and appends the new value at the end, rather
                // than putting it back at historyIdx.
                if(mdc.historySpeedTrapKPH.size > 0 && mdc.historySpeedTrapKPH.size > mdc.historyIdx) mdc.historySpeedTrapKPH.removeAt(mdc.historyIdx)
                mdc.historySpeedTrapKPH.add(kph)
                mdc.speedTrapKPHMax = mdc.historySpeedTrapKPH.max()
                mdc.speedTrapTime.clear()
                mdc.speedTrapTime.trimToSize()
                mdc.speedTrapDist.clear()
                mdc.speedTrapDist.trimToSize()
            }
        }

        /**
         * If samples are still left when the car is between one and two detect ranges past the
         * end, 0 is recorded for this pass.
         */
        val chk = ld - (spdTrapEnd + MasterData.speedDetectRange)
        if(mdc.speedTrapTime.size > 0 && 0 < chk && chk < MasterData.speedDetectRange) {
            if(mdc.historySpeedTrapKPH.size > 0 && mdc.historySpeedTrapKPH.size > mdc.historyIdx) mdc.historySpeedTrapKPH.removeAt(mdc.historyIdx)
            mdc.historySpeedTrapKPH.add(0.0f)
            mdc.speedTrapTime.clear()
            mdc.speedTrapTime.trimToSize()
            mdc.speedTrapDist.clear()
            mdc.speedTrapDist.trimToSize()
        }
    }

    //
    // スピードトラップ検出ポイントの通過時のスピード計測
    //
    private fun getKPH(cln: Int, mdc: MasterDataCar): Float{
        var kphList = arrayListOf<Float>()
        var kphTotal = 0.0f
        var kphCount = 0
        // Tries offsets 1 to 5 from the last sample as the later endpoint and averages only the
        // positive results.
        for(i in 1..5){
            val tmpkphList = getKPHList(i, mdc.speedTrapTime, mdc.speedTrapDist)
            val data = checkKPHAccuracy(tmpkphList, cln, mdc)
            if(data.kph > 0){
                kphList.add(data.kph)
                kphTotal += data.kph
                kphCount++
            }
        }
        return if(kphList.size > 0) (kphTotal / kphCount) else 0.0f
    }

    private fun getKPHList(idx: Int, time: ArrayList<Float>, dist: ArrayList<Float>): ArrayList<Float> {
        var kphs = arrayListOf<Float>()
        val cnt = time.size
        // Pairs sample cnt-idx with each earlier sample; for example, cnt=10 and idx=1 pairs index
        // 9 with indices 0 to 8, and cnt<=idx gives an empty list.
        for(i in 0..(cnt - idx - 1)){
            val d1 = dist.get(cnt - idx - 0)
            val d2 = dist.get(              i)
            val t1 = time.get(cnt - idx - 0)
            val t2 = time.get(              i)
            val kph = calcKPH(d1, d2, t1, t2)
            if(kph > 0) kphs.add(kph)
        }
        return kphs
    }

    private fun checkKPHAccuracy(kphs:ArrayList<Float>, cln: Int, mdc: MasterDataCar) : SpeedData {
        val cnt = kphs.size
        // Runs may start only in the first half of the candidates.
        val idx = Math.floor(cnt.toDouble() / 2).toInt()
        var kph = 0.0f
        var dcntmax = 0
        var skip = -1
        for( i in 0..(idx - 1)){
            if( i <= skip) continue
            var dcnt = 0
            var kph1 = 0.0f
            var kph2 = 0.0f
            var jsv = 0
            for( j in i..(cnt - 2)){
                jsv = j
                kph1 = kphs[j]
                kph2 = kphs[j + 1]
                val diff = kph2 / kph1 - 1
                // The allowed rise shrinks as kph1 nears kphMax: when kphMax-kph1 is 100, range is
                // 0.01, which allows a 1% step.
                val range = Math.pow((CommonConfig.kphMax - kph1) / 100.0 ,2.5) / 100.0
                val chk = diff - range
                if(chk > 0) {
                    skip = j
                    break
                }
                dcnt++
            }
            // A run of at least two consistent steps that beats the longest run so far supplies
            // the speed.
            if(dcnt >= 2 && dcntmax < dcnt) {
                kph = kph1
                dcntmax = dcnt
            }
            // When a run reaches the final pair, the last candidate wins and the search stops.
            if(jsv == cnt - 2) {
                kph = kph2
                break
            }
        }
        return SpeedData(kph, dcntmax)
    }

    private fun calcKPH(d1: Float, d2: Float, t1: Float, t2: Float): Float{
        var kph = 0.0f
        // Requires positive values for the earlier sample and the later sample ahead in both
        // distance and time; for example, 50 m in 1 s gives 180 km/h, and results above kphMax
        // become 0.
        if(d2 > 0.0f && t2 > 0.0f) {
            if(d1 > d2 && t1 > t2){
                kph = (((d1 - d2) / (t1 - t2)) * 3.6).toFloat()
            }
        }
        if(kph > CommonConfig.kphMax) return 0.0f
        return kph
    }
}
