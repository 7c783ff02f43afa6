/*
 * ViewDataMaker builds one display snapshot from live telemetry (td) and accumulated master data
 * (md). make clears the single reused vd, always fills the session basics, the track-position gaps
 * and the per-car timing rows, and then fills the optional panels only for the ViewStats flags
 * that are visible. tposData must run before carData, because carData reads vd.tposDist by row
 * index. fuelData also writes md.mdct.lapDown and can append to md.mdct.msgbuf, so it changes
 * master data as well as vd.
 */
package net.sellatro.f1_2017.nekometlin

import net.sellatro.f1_2017.analizer.CsvCompareData
import net.sellatro.f1_2017.analizer.MasterData
import net.sellatro.f1_2017.analizer.MasterDataCar
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.lib.PosData
import net.sellatro.f1_2017.nekometlin.view.ViewData
import net.sellatro.f1_2017.nekometlin.view.ViewStats
import net.sellatro.f1_2017.telemetry.DataCar
import net.sellatro.f1_2017.telemetry.TelemetryData

class ViewDataMaker(val td: TelemetryData, val md: MasterData) {
    /**
     * The same instance is cleared and refilled on every make call, so a reference returned
     * earlier shows the new contents after the next call.
     */
    val vd: ViewData = ViewData()

    fun make(ddIdx: Int, vs: ViewStats): ViewData {
        // tpos is fetched once and passed to both tposData and carData, so the gap list and the
        // track-position rows come from the same list.
        val tpos: java.util.ArrayList<PosData> = md.getTPL()

        // prepare
        vd.clear()

        // data
        // always set
        basic()
        // This order is required: carData formats vd.tposDist[i], which only tposData fills.
        tposData(tpos)
        carData(tpos)

        // set if visible
        if (vs.fuelVisible) fuelData()
        if (vs.lapTimesVisible) lapTimes()
        if (vs.multiInfoVisible) multiInfo()
        // ddIdx is used as a car index into md.mdcl and td.dcl, not as a race position.
        if (vs.driverDataVisible) driverData(ddIdx)
        if (vs.compareCsvVisible) compareData()

        return vd
    }

    fun basic() {
        vd.era = td.dw.era
        vd.trackName = md.mdw.trackName
        // The track size is truncated to whole metres, e.g. 5303.7 becomes "5303m".
        vd.trackSize = String.format("%dm", td.dw.track_size.toInt())
        vd.sessionName = td.dw.getSessionName()
        vd.pitLimitMPH = td.dw.pit_speed_limit
        vd.pitLimitKPH = 60
        // The km/h limit is chosen from the mph value: anything above 48 gives 80 (e.g. 50 -> 80),
        // otherwise 60 (e.g. 37 -> 60).
        if (td.dw.pit_speed_limit > 48)
            vd.pitLimitKPH = 80
        if (td.dw.isSessionRace()) {
            vd.headGap = "Interval"
            vd.time = td.dw.time
        } else {
            vd.headGap = "Gap"
            // Outside races, td.dw.time is shown while session_time_left exceeds 5400; otherwise
            // the remaining session time is shown.
            if (td.dw.session_time_left > 5400) {
                vd.time = td.dw.time
            } else {
                vd.time = td.dw.session_time_left
            }
        }
        // The lap shown is the current lap of the car at rpos[0], so rpos must not be empty here.
        vd.lap = td.dcl[td.rpos[0].idx].currentLapNum
        vd.lapTotal = td.dw.total_laps
        vd.vehicleFIAFlags = td.dp.vehicleFIAFlags
        vd.isSessionRace = td.dw.isSessionRace()
        vd.bestLapTime = md.mdw.bestLapTime.clone()
        for (i in 0..2) {
            vd.bestSectorTime.set(i, md.mdw.bestSectorTime.get(i).clone())
        }
    }

    fun tposData(tpos: java.util.ArrayList<PosData>) {
        if (tpos.size > 0) {
            // The first gap wraps around from the last entry. With a 5000 track, a last pos of 300
            // and a first pos of 4800, the result is 300 - 4800 + 5000 = 500. An empty tpos leaves
            // tposDist empty.
            var prevDist: Int = tpos.get(tpos.size - 1).pos
            for (it in tpos) {
                var dist: Int = prevDist - it.pos
                if (dist < 0)
                    dist += (td.dw.track_size.toInt())
                vd.tposDist.add(dist)
                prevDist = it.pos
            }
        }
    }

    fun fuelData() {
        var fuelPerLap: Float
        var fuelPerLapStandard: Float
        var fuelInTank: Float
        var fuelLeftLaps: Float
        var fuelLeftLapsStandard: Float
        var fuelTarget: Float
        var pci: Int = td.dw.player_car_index
        var fuelMix: Int = td.dp.fuel_mix
        var lIdx: Int
        var diff: Int
        var leaderRemainLaps: Float
        var remainLaps: Float

        // This default per-lap figure stays in use when no fuel use has been recorded for the
        // current mix.
        fuelPerLap = td.dw.track_size / MasterData.fcBase
        fuelPerLapStandard = fuelPerLap
        fuelInTank = td.dp.fuel_in_tank
        fuelTarget = 0f
        fuelLeftLaps = 0f
        fuelLeftLapsStandard = 0f
        // Laps still to run, counting the current lap minus the fraction already done: 50 total,
        // on lap 10, halfway round gives 41 - 0.5 = 40.5.
        remainLaps = (td.dw.total_laps - td.dcl[pci].currentLapNum + 1) -
                (td.dcl[pci].lapDistance / td.dw.track_size)

        // A 0.1 reserve is held back from the usable fuel once the tank holds more than that. The
        // displayed tank value further down stays unreduced.
        if (fuelInTank > 0.1)
            fuelInTank = fuelInTank - 0.1f

        // The guard avoids dividing by a zero fuel use. Distance per unit of fuel blends the
        // recorded distance and use with the fcBase*fcMulti baseline, so little recorded data
        // keeps the estimate near that baseline.
        if (md.mdp.fuelUse[fuelMix] > 0) {
            fuelPerLap = td.dw.track_size /
                    ((md.mdp.fuelDistance[fuelMix] + MasterData.fcBase * MasterData.fcMulti) /
                            (md.mdp.fuelUse[fuelMix] + MasterData.fcMulti * MasterData.fuelMixMulti[fuelMix]))
            // Mix index 1 is the standard reference for the target, whatever mix is currently
            // selected.
            fuelPerLapStandard = td.dw.track_size /
                    ((md.mdp.fuelDistance[1] + MasterData.fcBase * MasterData.fcMulti) /
                            (md.mdp.fuelUse[1] + MasterData.fcMulti * MasterData.fuelMixMulti[1]))
            fuelLeftLaps = fuelInTank / fuelPerLap
            fuelLeftLapsStandard = fuelInTank / fuelPerLapStandard
        }

        if (td.dw.isSessionRace()) {
            lIdx = td.rpos[0].idx
            leaderRemainLaps = (td.dw.total_laps - td.dcl[lIdx].currentLapNum + 1) -
                    (td.dcl[lIdx].lapDistance / td.dw.track_size)
            // Laps down relative to the leader, with a 0.33 margin: player 40.5 and leader 39.0
            // give floor(1.17) = 1. A gap of 0.3 gives floor(-0.03) = -1, which falls to the
            // standard branch.
            diff = Math.floor(remainLaps - leaderRemainLaps - 0.33).toInt()
            if (diff > 0) {
                // A message is appended only when lapDown changes, so msgbuf gets one entry per
                // change, not one per frame.
                if (md.mdct.lapDown != diff) {
                    md.mdct.lapDown = diff
                    md.mdct.msgbuf.add("Fuel target changed to " + diff + " lap(s) down")
                }
                // The target is the spare laps of fuel on the standard mix beyond the laps
                // actually left to run when lapped.
                fuelTarget = fuelLeftLapsStandard - (remainLaps - diff)
            } else {
                if (md.mdct.lapDown != 0) {
                    md.mdct.lapDown = 0
                    md.mdct.msgbuf.add("Fuel target changed to standard")
                }
                fuelTarget = fuelLeftLapsStandard - remainLaps
            }
        }

        if (td.dw.isSessionPractice()) {
            // In practice the target is replaced by the starting fuel expressed in standard-mix
            // laps.
            fuelTarget = md.mdp.fuelStart / fuelPerLapStandard
        }

        vd.fu.fuelMix = td.dp.fuel_mix
        vd.fu.fuelInTank = td.dp.fuel_in_tank
        vd.fu.fuelPerLap = fuelPerLap
        vd.fu.fuelLeftLaps = fuelLeftLaps
        vd.fu.fuelTarget = fuelTarget
    }

    fun carData(tpos: java.util.ArrayList<PosData>) {
        var mdc: MasterDataCar
        var dc: DataCar
        var idx: Int
        var tt: ViewData.VDTimingTable
        var st1: Float
        var st2: Float
        var st3: Float
        var tp: ViewData.VDTrackPositionTable
        var tpIdx: Int
        var cln: Int
        var lastPitLap: Int
        var lli: Int
        var pTime: Float
        var lastLapInFront: Float
        // The seed is the leader's own last lap, so the leader's lastLapDiff comes out 0 and each
        // later row is compared to the car just ahead.
        lastLapInFront = td.dcl[td.rpos[0].idx].lastLapTime

        // Rows are appended to vd.tt, vd.pos and vd.tp in rpos order, so row i of each list
        // belongs to rpos[i].
        for (i in 0 until td.rpos.size) {
            idx = td.rpos[i].idx
            mdc = md.mdcl[idx]
            dc = td.dcl[idx]
            cln = dc.currentLapNum

            if (idx == td.dw.player_car_index) {
                // vd.pci holds the player's row in race order, not its car index.
                vd.pci = i
            }

            tt = ViewData.VDTimingTable()
            st1 = 0f
            st2 = 0f
            st3 = 0f

            // In sector 1 the row shows the completed previous lap's three sectors from history at
            // historyIdx - 1, with 0f passed as the fallback. Later sectors show the current lap's
            // temporary splits, and sector 3 is blank.
            when (dc.sector + 1) {
                1 -> {
                    st1 = Funcs.getArray(mdc.historySectorTime[0], mdc.historyIdx - 1, 0f)
                    st2 = Funcs.getArray(mdc.historySectorTime[1], mdc.historyIdx - 1, 0f)
                    st3 = Funcs.getArray(mdc.historySectorTime[2], mdc.historyIdx - 1, 0f)
                }
                else -> {
                    if (mdc.historySectorTimeTmp.size >= 1) st1 = mdc.historySectorTimeTmp[0]
                    if (mdc.historySectorTimeTmp.size >= 2) st2 = mdc.historySectorTimeTmp[1]
                    st3 = 0f
                }
            }

            tt.sector1Time = st1
            tt.sector2Time = st2
            tt.sector3Time = st3

            lastPitLap = 0
            if (mdc.historyPitLap.size > 0)
                lastPitLap = mdc.historyPitLap[mdc.historyPitLap.size - 1]

            tt.lastPitLap = lastPitLap

            // With an in-pit time recorded and the car driving again, the pit duration is shown,
            // using toTimeSec at 60 or more. Otherwise the cell reads stops and laps since the
            // last pit: 2 stops, lap 25, pit on 18 gives " 2- 07".
            if (mdc.inPitTime > 0 && mdc.isDriving) {
                pTime = mdc.outPitTime - mdc.inPitTime
                if (pTime >= 60)
                    tt.pitStr = Funcs.toTimeSec(pTime, 0, 0)
                else
                    tt.pitStr = Funcs.toTime(pTime, 0, 0)
            } else {
                tt.pitStr = String.format("%2d- %02d", mdc.pitStops, (cln - lastPitLap))
            }

            lli = 0
            if (mdc.historyIdx > 0)
                lli = mdc.historyCurrentLapInvalid[mdc.historyIdx - 1]

            tt.lastLapInvalid = lli
            // The gap to the car ahead's last lap is 0 when either car has no last lap time yet.
            if (lastLapInFront > 0 && td.dcl[idx].lastLapTime > 0)
                tt.lastLapDiff = td.dcl[idx].lastLapTime - lastLapInFront
            else
                tt.lastLapDiff = 0f

            // The reference is updated after every row, even when it is 0, so the car behind a car
            // with no time also gets 0.
            lastLapInFront = td.dcl[idx].lastLapTime
            vd.pos.add(td.rpos[i].pos)

            if (td.dw.isSessionRace())
                // A positive value means places gained since the start, e.g. started 8th and now
                // 5th gives 3.
                tt.posChg = mdc.historyCarPositionStart - td.rpos[i].pos
            else
                tt.posChg = 0

            tt.ts = getTyreStr(td.dcl[idx].tyreCompound, td.dw.era)
            tt.driverNameShort = md.mdcl[idx].driverNameShort

            tt.teamId = td.dcl[idx].teamId
            tt.lap = td.dcl[idx].currentLapNum
            // The lap percentage is truncated, so 99.9% shows as 99.
            tt.lapPct = ((td.dcl[idx].lapDistance / td.dw.track_size) * 100).toInt()
            tt.sector = dc.sector + 1
            tt.lapInvalid = td.dcl[idx].currentLapInvalid
            tt.isDriving = md.mdcl[idx].isDriving

            tt.interval = md.mdcl[idx].interval

            tt.lastLapTime = td.dcl[idx].lastLapTime
            tt.bestLapTime = td.dcl[idx].bestLapTime

            tt.bestSector1Time = md.mdcl[idx].bestSectorTime[0].time
            tt.bestSector2Time = md.mdcl[idx].bestSectorTime[1].time
            tt.bestSector3Time = md.mdcl[idx].bestSectorTime[2].time
            tt.speedTrapKPHMax = md.mdcl[idx].speedTrapKPHMax

            tt.inPits = md.mdcl[idx].inPits
            tt.penalties = td.dcl[idx].penalties

            vd.tt.add(tt)

            tp = ViewData.VDTrackPositionTable()
            // Track-position row i describes tpos[i] in on-track order, not the timing row's car.
            // The row stays blank when tpos or the gap list is shorter.
            if (tpos.size > i && vd.tposDist.size > i) {
                tpIdx = tpos.get(i).idx
                tp.cp = td.dcl[tpIdx].carPosition.toString()
                tp.dns = md.mdcl[tpIdx].driverNameShort
                tp.dist = String.format("%dm", vd.tposDist[i])
                tp.tid = td.dcl[tpIdx].teamId
                tp.inPits = md.mdcl[tpIdx].inPits
            }
            vd.tp.add(tp)
        }
    }

    fun lapTimes() {
        val pci: Int = td.dw.player_car_index
        val mdp: MasterDataCar = md.mdcl[pci]
        var data: ViewData.VDLapTimesTable
        var idx: Int
        // This collects up to the 8 most recent history entries, newest first, and skips any index
        // outside the checked lists.
        for (i in 1..8) {
            idx = mdp.historyIdx - i
            if (idx < 0 || idx >= mdp.historyLapTime.size || idx >= mdp.historyTyreCompound.size ||
                    idx >= mdp.historyCurrentLapInvalid.size)
                continue
            data = ViewData.VDLapTimesTable()
            data.tyreCompound = mdp.historyTyreCompound[idx]
            data.lap = mdp.historyLapNum[idx]
            data.lapTime = mdp.historyLapTime[idx]
            data.lapInvalid = mdp.historyCurrentLapInvalid[idx]
            vd.lt.add(data)
        }
    }

    fun multiInfo() {
        vd.mi.tyresPressure = td.dp.tyres_pressure
        vd.mi.tyresDamage = td.dp.tyres_damage
        vd.mi.tyresTemperature = td.dp.tyres_temperature
        vd.mi.brakesTemp = td.dp.brakes_temp
        vd.mi.rearWingDamage = td.dp.rear_wing_damage
        vd.mi.frontLeftWingDamage = td.dp.front_left_wing_damage
        vd.mi.frontRightWingDamage = td.dp.front_right_wing_damage
        vd.mi.frontBrakeBias = td.dp.front_brake_bias
        vd.mi.drs = td.dp.drs
        vd.mi.drsAllowed = td.dp.drsAllowed
    }

    fun driverData(ddIdx: Int) {
        val mdc: MasterDataCar = md.mdcl[ddIdx]
        var maxLapnum: Int = 0
        var pitIdx = mdc.historyPitLap.size - 1
        vd.ddTitleLabel = String.format("Driver Data[ %s ]", mdc.driverNameShort)
        var idx: Int = 0

        // The number of rows comes from the highest current lap of any car, so every selected
        // driver's table has maxLapnum + 1 rows.
        td.dcl.forEach {
            maxLapnum = Math.max(maxLapnum, it.currentLapNum)
        }
        idx = mdc.historyLapTime.size - 1

        for (i in 0..maxLapnum) {
            val data = ViewData.VDDriverData()
            // History is read from its end, newest first. Rows past the start of history, or with
            // lap times outside (1, laptimeMax), stay as default entries.
            if (idx >= 0 && mdc.historyLapTime.size > idx &&
                    1.0f < mdc.historyLapTime[idx] && mdc.historyLapTime[idx] < CommonConfig.laptimeMax) {
                data.lap = mdc.historyLapNum[idx]
                data.lapTime = mdc.historyLapTime[idx]
                if (mdc.historySectorTime[0].size > idx)
                    data.sector1Time = mdc.historySectorTime[0][idx]
                if (mdc.historySectorTime[1].size > idx)
                    data.sector2Time = mdc.historySectorTime[1][idx]
                if (mdc.historySectorTime[2].size > idx)
                    data.sector3Time = mdc.historySectorTime[2][idx]
                data.speedTrapKPH = mdc.historySpeedTrapKPH[idx]
                data.lapInvalid = mdc.historyCurrentLapInvalid[idx]
                data.tyreCompound = mdc.historyTyreCompound[idx]
                data.pit = (idx + 1).toString()
                // pitIdx walks backward through historyPitLap as idx falls, which relies on pit
                // laps being stored in ascending order.
                if (pitIdx >= 0) {
                    if (mdc.historyPitLap[pitIdx] == idx + 1) {
                        data.pit = "*"
                        val tmp = mdc.historyPitLap[pitIdx]
                        // Repeated entries for the same pit lap are skipped together, so the lap
                        // is marked once.
                        while (pitIdx >= 0 && tmp == mdc.historyPitLap[pitIdx]) {
                            pitIdx--
                        }
                    } else {
                        // Laps since the last pit: a pit on lap 10 with idx 14 shows "5".
                        if (mdc.historyPitLap[pitIdx] <= idx) {
                            data.pit = (idx + 1 - mdc.historyPitLap[pitIdx]).toString()
                        }
                    }
                }
            }
            vd.dd.add(data)
            idx--
        }

        var prevLapTime: Float
        var prevSector1Time: Float
        var prevSector2Time: Float
        var prevSector3Time: Float

        // vd.dd always holds at least one row, because the loop above runs from 0 to maxLapnum
        // inclusive.
        var size = vd.dd.size - 1
        prevLapTime = vd.dd[size].lapTime
        prevSector1Time = vd.dd[size].sector1Time
        prevSector2Time = vd.dd[size].sector2Time
        prevSector3Time = vd.dd[size].sector3Time

        // This walks from the oldest row to the newest. The baseline moves only on a change beyond
        // the limit or when the baseline is laptimeMax. For laps 90.0, 90.5, 91.2 with limit 1:
        // 90.5 gives 0 and the baseline stays 90.0; 91.2 gives +1 and the baseline becomes 91.2.
        for (i in size - 1 downTo 0) {
            vd.dd[i].previousLapDiff = diffTime(prevLapTime, vd.dd[i].lapTime, 1f)
            if (prevLapTime == CommonConfig.laptimeMax || vd.dd[i].previousLapDiff != 0)
                prevLapTime = vd.dd[i].lapTime
            vd.dd[i].previousS1Diff = diffTime(prevSector1Time, vd.dd[i].sector1Time, 0.5f)
            if (prevSector1Time == CommonConfig.laptimeMax || vd.dd[i].previousS1Diff != 0)
                prevSector1Time = vd.dd[i].sector1Time
            vd.dd[i].previousS2Diff = diffTime(prevSector2Time, vd.dd[i].sector2Time, 0.5f)
            if (prevSector2Time == CommonConfig.laptimeMax || vd.dd[i].previousS2Diff != 0)
                prevSector2Time = vd.dd[i].sector2Time
            vd.dd[i].previousS3Diff = diffTime(prevSector3Time, vd.dd[i].sector3Time, 0.5f)
            if (prevSector3Time == CommonConfig.laptimeMax || vd.dd[i].previousS3Diff != 0)
                prevSector3Time = vd.dd[i].sector3Time
        }

        // The highlighted table row is derived from the car's 1-based race position.
        vd.ddIdx = td.dcl[ddIdx].carPosition - 1
    }

    fun diffTime(prev: Float, current: Float, limit: Float): Int {
        var ret: Int = 0
        var diff: Float
        // The result is 0 when the previous value is laptimeMax or either time is not positive.
        // For prev 30.0, current 29.3 and limit 0.5, the diff is -0.7, so the result is -1.
        if (prev.compareTo(CommonConfig.laptimeMax) != 0 && prev > 0 && current > 0) {
            diff = current - prev
            if (diff < -1 * limit)
                ret = -1
            if (diff > limit)
                ret = 1
        }
        return ret
    }

    fun compareData() {
        var rival: ViewData.VDCompareCsvTable = ViewData.VDCompareCsvTable()
        var player: ViewData.VDCompareCsvTable
        var ccd: CsvCompareData
        var rivalTime: Float = 0f

        if (md.mdct.csvCL.size > 0) {
            // The rival sample is looked up at the player's current lap distance. The rival row
            // stays default when the CSV list is empty.
            ccd = md.mdct.csvCL.search(td.dp.lapDistance)
            rivalTime = ccd.time
            rival.name = md.mdct.csvCL.rivalName
            rival.gap = ccd.time
            // Speeds are scaled by 3.6, as from m/s to km/h, for both rows.
            rival.speed = ccd.speed * 3.6f
            rival.throttle = ccd.throttle
            rival.brake = ccd.brake
            rival.steer = Math.abs(ccd.steer) * 100.0f
            rival.steerDirection = getSteerDirection(ccd.steer)
            rival.gear = ccd.gear - 1
        }

        vd.cc.add(rival)


        player = ViewData.VDCompareCsvTable()
        player.name = "YOU"
        // A positive gap means the player is slower than the rival at the same distance.
        player.gap = td.dp.lapTime - rivalTime
        player. speed = td.dp.speed * 3.6f
        player.throttle = td.dp.throttle * 100.0f
        player.brake = td.dp.brake * 100.0f
        player.steer = Math.abs(td.dp.steer) * 100.0f
        player.steerDirection = getSteerDirection(td.dp.steer)
        player.gear = td.dp.gear - 1

        vd.cc.add(player)

        // The comparison is switched off when there is no rival time or the gap exceeds 10. The
        // player row, already added to vd.cc, then shows its raw lap time.
        if (rivalTime <= 0 || Math.abs(player.gap) > 10) {
            vd.ccComp = false
            player.gap = td.dp.lapTime
        } else
            vd.ccComp = true
    }

    fun getSteerDirection(steer: Float): String {
        // Positive steer maps to "L", negative to "R", and exactly zero to an empty string.
        if (steer > 0)
            return "L"
        if (steer < 0)
            return "R"
        return ""
    }

    fun getTyreStr(tc: Int, era: Int): String {
        // The lookup key joins compound and era, e.g. compound 2 in era 1 gives "2_1".
        val ts: String = String.format("%s_%s", tc, era)
        return AppConfig.tyres[ts].toString()
    }
}
