/*
 * Turns the player car's live telemetry into one CSV file per completed lap. A caller feeds
 * samples through buffering. commit flushes the previously captured row into csvBuffer, then add
 * captures the current sample into telemetryRecord (flag 0) or lastRecord (any other flag), so
 * each row reaches the buffer one call late. add also watches the lap timer and calls start to
 * wipe all per-lap state when a new lap begins, and it marks the lap invalid when the game flags a
 * sample. write must run while both pending rows are still full: it builds the lap's closing row,
 * saves title, header and rows to disk, and can keep only the fastest lap's file.
 */
package net.sellatro.f1_2017.analizer

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.util.Locale

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.lib.XMLData
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.telemetry.TelemetryData

import org.dom4j.DocumentException

// Numbers in the CSV (and its name) take a decimal point whatever the default locale: the files are read back with toFloat
private fun String.format(vararg args: Any?): String = java.lang.String.format(Locale.ROOT, this, *args)

/**
 * One instance serves the car at player_car_index. pcd, trackName and the header are fixed at
 * construction, while best-lap tracking lasts for the object's whole life across laps.
 */
class CsvForTelemetryApp @Throws(DocumentException::class) constructor(
    val td: TelemetryData,
    val xmlSettings: XMLSettings,
    val xmlData: XMLData,
    val dir: String,
    val sid: String
) {

    // Row for the regular sample (flag 0). It is empty between commit and the next add, and is
    // filled only while the lap is valid.
    var telemetryRecord = ArrayList<String>()
    // Row captured for a non-zero flag. write clones it as the template for the lap's closing row,
    // so it must hold a full row when write runs.
    var lastRecord = ArrayList<String>()
    // Both arrays are indexed by td.dw.sessionType, so that value must lie in 0..3.
    val sessionName = arrayOf("Time Trial", "Free Practice", "Qualirying", "Race")
    val sessionMark = arrayOf("T", "P", "Q", "R")
    // Looked up once here; every later read of lap, sector and timing state goes through this pcd
    // reference.
    val pci = td.dw.player_car_index
    val pcd = td.dcl[pci]
    val trackName = xmlData.getTrackName(td.dw.track_number)
    var headerStr = ""
    // format() with no arguments only expands %n into the line separator. The _name_ tokens are
    // replaced later by makeTitle; the second format leaves out team and era.
    var titleFormat1 = "\"F1 2017 Telemetry of _track_ - _team_ - _session_ - dry _era_\",\"_date_\",_time_,_tid_,_lap_,\"v2\"%n".format()
    var titleFormat2 = "\"F1 2017 Telemetry of _track_ - _session_ - dry 0\",\"_date_\",_time_,_tid_,_lap_,\"v2\"%n".format()
    var fuelStart = 0f
    // Stays 0 while every sample of the lap was valid. addSub sets it to 1 and only start() clears
    // it, so one invalid sample blocks the whole lap's file.
    var lapInvalid: Int = 0
    // Lap counter taken at the last start(); write requires pcd.currentLapNum to have moved past
    // it.
    var lapNum = pcd.currentLapNum
    // Highest lap time seen in the current lap; a drop below it in sector 0 tells add that a new
    // lap began.
    var prevLapTime = 0f
    var prevSector: Int = 0
    // csvBuffer collects committed rows of the current lap. writeBuffer holds the full text of the
    // last written file and is emptied only by start. recordBuffer is scratch space reused by
    // toBuffer.
    var csvBuffer = StringBuffer()
    var writeBuffer = StringBuffer()
    var recordBuffer = StringBuffer()
    // Times kept from sectors 1 and 2 of the running lap so write can put them in the closing row.
    var sector1Time = 0f
    var sector2Time = 0f
    // Time and path of the fastest saved lap; the first qualifying lap is compared against
    // CommonConfig.laptimeMax.
    var bestLapTime = CommonConfig.laptimeMax
    var bestLapCsv = ""

    init {
        makeHeader()
    }

    // Resets per-lap state when add detects a new lap: rows, buffers and the invalid flag are
    // cleared, and the current lap number becomes the baseline write compares against. trimToSize
    // after each clear drops the capacity grown during the previous lap.
    fun start() {
        fuelStart = td.dp.fuel_in_tank
        lapInvalid = 0
        lapNum = pcd.currentLapNum
        telemetryRecord.clear()
        telemetryRecord.trimToSize()
        lastRecord.clear()
        lastRecord.trimToSize()
        csvBuffer.setLength(0)
        csvBuffer.trimToSize()
        writeBuffer.setLength(0)
        writeBuffer.trimToSize()
    }

    @Throws(IOException::class, DocumentException::class)
    fun write() {
        // Nothing happens unless CSV saving is on. String.toBoolean treats anything but "true" (in
        // any case) as off.
        if (xmlSettings.getValue(xmlSettings.keyToggleSaveCsv).toBoolean()) {
            val title = makeTitle()
            // For a lastLapTime of 83.4567 the name ends in "_83.457.csv", inside dir/lapdata/sid;
            // sessionMark inserts T, P, Q or R.
            val csvPath =
                "%s/%s/%s/%s_%s_%s_%.3f.csv".format(
                    dir, "lapdata", sid,
                    xmlSettings.getValue(xmlSettings.keyPlayerNameShort),
                    trackName, sessionMark[td.dw.sessionType],
                    pcd.lastLapTime
                )
            val csvDir = File(File(csvPath).parent)
            val csvFile = File(csvPath)
            // A lap is saved only when it has a positive last-lap time, the lap counter has moved
            // on since start(), and no sample was invalid.
            if (pcd.lastLapTime > 0 && pcd.currentLapNum > lapNum && lapInvalid == 0) {
                // Works on a copy so the pending lastRecord stays as it was for commit to flush.
                // lastRecord must hold a full row, or setting the indexes below throws.
                val tmpRecord = lastRecord.clone() as ArrayList<String>
                tmpRecord[idxTime] = "%.5f".format(pcd.lastLapTime)
                // dist divided by dist_proc gives back the track length. For example, lapDistance
                // 2000 with track_size 5000 gives dist_proc "0.400", and 2000 / 0.4 = 5000, so the
                // closing row sits at the finish line with dist_proc 1. telemetryRecord must be
                // full here, and a dist_proc of zero yields an infinite or NaN distance.
                val distValue = (telemetryRecord[idxDist].toFloat() / telemetryRecord[idxDistProc].toFloat())
                tmpRecord[idxDist] = "%.5f".format(distValue)
                tmpRecord[idxDistProc] = "1"
                // Sector "2" is the last sector, since add treats sector 0 as the start of a lap.
                tmpRecord[idxSector] = "2"
                tmpRecord[idxSector1Time] = "%.5f".format(sector1Time)
                tmpRecord[idxSector2Time] = "%.5f".format(sector2Time)
                tmpRecord[idxCurrentLapInvalid] = lapInvalid.toString()
                csvBuffer.append(toBuffer(tmpRecord))
                // With the fastest-only setting off, every valid lap is written; with it on, only
                // laps beating bestLapTime are written.
                if (!xmlSettings.getValue(xmlSettings.keyToggleSaveCsvFastest).toBoolean() ||
                    (pcd.lastLapTime) < bestLapTime
                ) {
                    csvDir.mkdirs()
                    // FileWriter replaces any file already at this path, for example an earlier
                    // lap whose time rounds to the same three decimals.
                    val writer = PrintWriter(BufferedWriter(FileWriter(csvFile)))
                    writeBuffer.append(title)
                    writeBuffer.append(headerStr)
                    writeBuffer.append(csvBuffer)
                    writer.print(writeBuffer.toString())
                    writer.flush()
                    writer.close()
                }
                // Best-lap tracking updates whether or not the fastest-only setting is on.
                if ((pcd.lastLapTime) < bestLapTime) {
                    if (xmlSettings.getValue(xmlSettings.keyToggleSaveCsvFastest).toBoolean()) {
                        var oldCsvFile = File(bestLapCsv)
                        // The previous best file is removed only when the stored path names a .csv
                        // and the new file now exists on disk.
                        if (bestLapCsv.indexOf(".csv") != -1) {
                            if (oldCsvFile.isFile() && csvFile.isFile()) {
                                oldCsvFile.delete()
                            }
                        }
                    }
                    bestLapTime = pcd.lastLapTime
                    bestLapCsv = csvPath
                }
            }
        }
    }

    // Returns the text of the last written file until start() empties it.
    fun getCsvStr(): String {
        return writeBuffer.toString()
    }

    // Order matters: commit first flushes the row captured on the previous call with the same
    // flag, and only then does add refill it, so the newest sample always stays pending.
    fun buffering(flag: Int) {
        commit(flag)
        add(flag)
    }

    fun add(flag: Int) {
        // Only flag 0 samples drive sector and lap tracking; any other flag just refreshes
        // lastRecord.
        if (flag == 0) {
            addSub(telemetryRecord)
            // Sector times are taken only after the first second of the lap, from whichever of
            // sectors 1 or 2 is current.
            if (pcd.currentLapTime > 1f && pcd.sector == 1) {
                sector1Time = pcd.sector1Time
            }
            if (pcd.currentLapTime > 1f && pcd.sector == 2) {
                sector2Time = pcd.sector2Time
            }
            // Example: prevLapTime 92.3 and a sample at 0.04 in sector 0 starts a new lap. addSub
            // has already run, so start() also drops the sample just captured and the finished
            // lap's rows in csvBuffer. write must therefore run before this call.
            if (pcd.currentLapTime < prevLapTime && pcd.sector == 0) {
                start()
                prevLapTime = pcd.currentLapTime
            }
            // Keeps prevLapTime at the running maximum; a drop outside sector 0 leaves it
            // unchanged.
            if (pcd.currentLapTime >= prevLapTime) {
                prevLapTime = pcd.currentLapTime
            }
        } else {
            addSub(lastRecord)
        }
    }

    // distProc is the fraction of the lap covered; for example, lapDistance 2500 of track_size
    // 5000 gives 0.500.
    fun addSub(record: ArrayList<String>) {
        val distProc = pcd.lapDistance / td.dw.track_size
        // The row is filled only when the game marks the lap valid and the row is empty; otherwise
        // lapInvalid is set. That also happens if add runs twice without a commit in between.
        // Fields are appended in makeHeader's column order, 84 in all, which the companion idx
        // constants index.
        if (pcd.currentLapInvalid.toInt() == 0 && record.size == 0) {
            record.add("%.5f".format(pcd.currentLapTime))
            record.add("%.5f".format(pcd.lapDistance))
            record.add("%.3f".format(distProc))
            record.add("%.5f".format(td.dp.speed))
            record.add("%.5f".format(td.dp.gforce_lon))
            record.add("%.5f".format(td.dp.gforce_lat))
            record.add("%.5f".format(td.dp.engineRate))
            record.add("%.5f".format(td.dp.throttle * 100.0))
            record.add("%.5f".format(td.dp.brake * 100.0))
            record.add("%.5f".format(td.dp.steer))
            record.add("%d".format(td.dp.gear))
            record.add("%d".format(td.dp.clutch))
            // Four-wheel arrays are written in index order 0..3, which the header labels lr, rr,
            // lf, rf.
            record.add("%.5f".format(td.dp.susp_pos[0]))
            record.add("%.5f".format(td.dp.susp_pos[1]))
            record.add("%.5f".format(td.dp.susp_pos[2]))
            record.add("%.5f".format(td.dp.susp_pos[3]))
            record.add("%.5f".format(td.dp.wheel_speed[0]))
            record.add("%.5f".format(td.dp.wheel_speed[1]))
            record.add("%.5f".format(td.dp.wheel_speed[2]))
            record.add("%.5f".format(td.dp.wheel_speed[3]))
            record.add("%.5f".format(td.dp.x))
            record.add("%.5f".format(td.dp.y))
            record.add("%.5f".format(td.dp.z))
            record.add("%.5f".format(td.dp.xv))
            record.add("%.5f".format(td.dp.yv))
            record.add("%.5f".format(td.dp.zv))
            // rh_* and ca_* columns are written as placeholders
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("0.0")
            record.add("%d".format(td.dp.car_position))
            record.add("%d".format(td.dp.kers_level))
            record.add("%d".format(td.dp.drsAllowed))
            record.add("%d".format(td.dp.drs))
            record.add("%.5f".format(td.dp.fuel_in_tank))
            // fuel_capacity, truncated to an integer, fills the fuel_at_start column.
            record.add("%d".format(td.dp.fuel_capacity.toInt()))
            record.add("%d".format(td.dp.in_pits))
            record.add("%d".format(td.dp.sector))
            record.add("%.5f".format(td.dp.sector1_time))
            record.add("%.5f".format(td.dp.sector2_time))
            record.add("%.5f".format(td.dp.brakes_temp[0]))
            record.add("%.5f".format(td.dp.brakes_temp[1]))
            record.add("%.5f".format(td.dp.brakes_temp[2]))
            record.add("%.5f".format(td.dp.brakes_temp[3]))
            record.add("%.5f".format(td.dp.susp_vel[0]))
            record.add("%.5f".format(td.dp.susp_vel[1]))
            record.add("%.5f".format(td.dp.susp_vel[2]))
            record.add("%.5f".format(td.dp.susp_vel[3]))
            record.add("%.1f".format(td.dp.tyres_pressure[0]))
            record.add("%.1f".format(td.dp.tyres_pressure[1]))
            record.add("%.1f".format(td.dp.tyres_pressure[2]))
            record.add("%.1f".format(td.dp.tyres_pressure[3]))
            record.add("%d".format(td.dp.tyres_temperature[0]))
            record.add("%d".format(td.dp.tyres_temperature[1]))
            record.add("%d".format(td.dp.tyres_temperature[2]))
            record.add("%d".format(td.dp.tyres_temperature[3]))
            record.add("%d".format(td.dp.tyres_wear[0]))
            record.add("%d".format(td.dp.tyres_wear[1]))
            record.add("%d".format(td.dp.tyres_wear[2]))
            record.add("%d".format(td.dp.tyres_wear[3]))
            record.add("%d".format(td.dp.tyres_damage[0]))
            record.add("%d".format(td.dp.tyres_damage[1]))
            record.add("%d".format(td.dp.tyres_damage[2]))
            record.add("%d".format(td.dp.tyres_damage[3]))
            record.add("%d".format(td.dp.front_left_wing_damage))
            record.add("%d".format(td.dp.front_right_wing_damage))
            record.add("%d".format(td.dp.rear_wing_damage))
            record.add("%d".format(td.dp.engine_damage))
            record.add("%d".format(td.dp.gear_box_damage))
            record.add("%.5f".format(td.dp.engine_temperature))
            record.add("%d".format(td.dp.tyre_compound))
            record.add("%d".format(td.dp.fuel_mix))
            record.add("%d".format(td.dp.currentLapInvalid))
            record.add("%.5f".format(td.dp.yaw))
            record.add("%.5f".format(td.dp.roll))
            record.add("%.5f".format(td.dp.pitch))
            // Suspension acceleration is written as indices 2, 3, 0, 1. Under the lr, rr, lf, rf
            // index order of the other wheel columns, this matches the sa_fl, sa_fr, sa_rl, sa_rr
            // headers.
            record.add("%.5f".format(td.dp.susp_acceleration[2]))
            record.add("%.5f".format(td.dp.susp_acceleration[3]))
            record.add("%.5f".format(td.dp.susp_acceleration[0]))
            record.add("%.5f".format(td.dp.susp_acceleration[1]))
        } else {
            lapInvalid = 1
        }
    }

    // Flushes the pending row of the given kind into csvBuffer and empties it. An empty row adds
    // nothing, because toBuffer returns "" for it.
    fun commit(flag: Int) {
        if (flag == 0) {
            csvBuffer.append(toBuffer(telemetryRecord))
            telemetryRecord.clear()
            telemetryRecord.trimToSize()
        } else {
            csvBuffer.append(toBuffer(lastRecord))
            lastRecord.clear()
            lastRecord.trimToSize()
        }
    }

    // Joins a row with commas and ends it with the line separator, but only for a full 84-field
    // row; a partial or empty row produces no text. The shared recordBuffer is copied out by
    // toString before the next call reuses it.
    fun toBuffer(record: ArrayList<String>): String {
        recordBuffer.setLength(0)
        recordBuffer.trimToSize()
        if (record.size == sizeRecMax) {
            var isFirst = true
            for (r in record) {
                if (!isFirst) {
                    recordBuffer.append(",")
                }
                recordBuffer.append(r)
                isFirst = false
            }
            if (recordBuffer.length > 0) {
                recordBuffer.append("%n".format())
            }
        }
        return recordBuffer.toString()
    }

    fun makeTitle(): String {
        // Any driverId other than 100 uses the title that includes team and era.
        var title = if (pcd.driverId.toInt() != 100) titleFormat1 else titleFormat2
        title = title.replace("_track_", trackName)
        title = title.replace("_team_", xmlData.getTeamName(td.dw.era, pcd.teamId))
        title = title.replace("_session_", sessionName[td.dw.sessionType])
        title = title.replace("_era_", td.dw.era.toString())
        title = title.replace("_date_", Funcs.getDateStr("yyyy-MM-dd HH:mm:ss"))
        title = title.replace("_time_", pcd.lastLapTime.toString())
        title = title.replace("_tid_", td.dw.track_number.toString())
        // currentLapNum has already advanced when write runs, so subtracting one gives the
        // finished lap.
        title = title.replace("_lap_", (pcd.currentLapNum - 1).toString())
        return title
    }

    // The 84 quoted names must keep the same order and count as the fields addSub appends. The
    // last name ends with the line separator instead of a comma.
    private fun makeHeader() {
        var headers: StringBuffer = StringBuffer()
        headers.append("\"time\",")
        headers.append("\"dist\",")
        headers.append("\"dist_proc\",")
        headers.append("\"speed\",")
        headers.append("\"acc_long\",")
        headers.append("\"acc_lat\",")
        headers.append("\"revs\",")
        headers.append("\"throttle\",")
        headers.append("\"brake\",")
        headers.append("\"steer\",")
        headers.append("\"gear\",")
        headers.append("\"clutch\",")
        headers.append("\"st_lr\",")
        headers.append("\"st_rr\",")
        headers.append("\"st_lf\",")
        headers.append("\"st_rf\",")
        headers.append("\"ws_lr\",")
        headers.append("\"ws_rr\",")
        headers.append("\"ws_lf\",")
        headers.append("\"ws_rf\",")
        headers.append("\"pos_x\",")
        headers.append("\"pos_y\",")
        headers.append("\"pos_z\",")
        headers.append("\"xv\",")
        headers.append("\"yv\",")
        headers.append("\"zv\",")
        headers.append("\"rh_lr\",")
        headers.append("\"rh_rr\",")
        headers.append("\"rh_lf\",")
        headers.append("\"rh_rf\",")
        headers.append("\"ca_lr\",")
        headers.append("\"ca_rr\",")
        headers.append("\"ca_lf\",")
        headers.append("\"ca_rf\",")
        headers.append("\"race_position\",")
        headers.append("\"kers_remaining\",")
        headers.append("\"drs_avail\",")
        headers.append("\"drs_status\",")
        headers.append("\"fuel_remaining\",")
        headers.append("\"fuel_at_start\",")
        headers.append("\"in_pitstop\",")
        headers.append("\"sector\",")
        headers.append("\"s1_time\",")
        headers.append("\"s2_time\",")
        headers.append("\"bt_lr\",")
        headers.append("\"bt_rr\",")
        headers.append("\"bt_lf\",")
        headers.append("\"bt_rf\",")
        headers.append("\"sv_lr\",")
        headers.append("\"sv_rr\",")
        headers.append("\"sv_lf\",")
        headers.append("\"sv_rf\",")
        headers.append("\"tp_lr\",")
        headers.append("\"tp_rr\",")
        headers.append("\"tp_lf\",")
        headers.append("\"tp_rf\",")
        headers.append("\"tt_lr\",")
        headers.append("\"tt_rr\",")
        headers.append("\"tt_lf\",")
        headers.append("\"tt_rf\",")
        headers.append("\"tw_lr\",")
        headers.append("\"tw_rr\",")
        headers.append("\"tw_lf\",")
        headers.append("\"tw_rf\",")
        headers.append("\"td_lr\",")
        headers.append("\"td_rr\",")
        headers.append("\"td_lf\",")
        headers.append("\"td_rf\",")
        headers.append("\"damage_fl_wing\",")
        headers.append("\"damage_fr_wing\",")
        headers.append("\"damage_rear_wing\",")
        headers.append("\"damage_engine\",")
        headers.append("\"damage_gear_box\",")
        headers.append("\"engine_temp\",")
        headers.append("\"tyre_compound\",")
        headers.append("\"fuel_mix\",")
        headers.append("\"lap_invalid\",")
        headers.append("\"yaw\",")
        headers.append("\"roll\",")
        headers.append("\"pitch\",")
        headers.append("\"sa_fl\",")
        headers.append("\"sa_fr\",")
        headers.append("\"sa_rl\",")
        headers.append("\"sa_rr\"%n".format())
        headerStr = headers.toString()
    }

    companion object {
        /**
         * Column positions within the row laid out by addSub; sizeRecMax is the full row length
         * that toBuffer requires.
         */
        val idxTime = 0
        val idxDist = 1
        val idxDistProc = 2
        val idxSpeed = 3
        val idxThrottle = 7
        val idxBrake = 8
        val idxSteer = 9
        val idxGear = 10
        val idxSector = 41
        val idxSector1Time = 42
        val idxSector2Time = 43
        val idxCurrentLapInvalid = 76
        val sizeRecMin = 77
        val sizeRecMax = 84
    }

}
