/*
 * Keeps the session state read from telemetry and paces playback by comparing game time with
 * wall-clock time. isRestart is called once per packet. It detects a new session or a rewind, then
 * records the game time and nanoTime. From these it stores in sd.timeDiff how far the game clock
 * ran ahead of real time, and sleep then waits that many nanoseconds.
 */
package net.sellatro.f1_2017.telemetry

import java.util.concurrent.TimeUnit

class DataWorld {
    val sessionTypeStr = arrayOf("TimeTrial", "Practice", "Qualifying", "Race")

    var time = 0.0f
    var total_laps = 0
    var track_size = 0.0f
    var sessionType = 0
    var track_number = 0
    var era = 0
    var pit_speed_limit = 0
    var session_time_left = 0f
    var num_cars = 0
    var player_car_index = 0

    //セッション情報
    var sd = SessionData()

    class SessionData {
        //速度検出用
        var time = 0.0f
        var timePrev = 0.0f
        var systime = 0L
        var systimePrev = 0L

        var timeDiff = 0L
        var waitMulti = 1.0

        //セッション情報の確認用
        var sessionType = 0
        var track_number = 99
        var cln = 999

        //再接続の要求
        var restart = false

        //パケット受信の成功状況
        var linkStat = false
    }

    fun isSessionPractice():Boolean{
        return sessionType == 1
    }
    fun isSessionQualifying():Boolean{
        return sessionType == 2
    }
    fun isSessionRace():Boolean{
        return sessionType == 3
    }

    fun getSessionName():String{
        // Values outside 0..3 return "Unknown" instead of throwing.
        if(sessionType>=0 && sessionType<sessionTypeStr.size){
            return sessionTypeStr[sessionType]
        }
        return "Unknown"
    }

    fun restart(){
        sd.restart = true
    }

    fun isRestart(cln: Int) :Boolean{
        var ret = false
        // A rewound game clock or a lower cln also counts as a restart, for example time 12.0
        // arriving after 15.0.
        if(sd.restart
                || sd.track_number!=this.track_number
                || sd.sessionType!=this.sessionType
                || sd.time>this.time
                || sd.cln>cln
        ){
            ret = true
            sd.sessionType = this.sessionType
            sd.track_number = this.track_number
            sd.cln = cln
            sd.restart = false
            sd.linkStat = false
        }

        sd.timePrev = sd.time
        sd.time = this.time
        sd.cln = cln

        sd.systimePrev = sd.systime
        sd.systime = System.nanoTime()

        // This is skipped on the first packet, when there is no earlier sample to compare against.
        if(sd.timePrev!=0f && sd.systimePrev != 0L){
            // Example: the game advances 0.5 s with waitMulti 1.0 while the wall clock advances
            // 0.3 s, so timeDiff is 200,000,000 ns.
            val t1 = ((sd.time*1000.0*1000.0*1000.0) - (sd.timePrev*1000.0*1000.0*1000.0))/sd.waitMulti
            val t2 = sd.systime - sd.systimePrev
            sd.timeDiff = t1.toLong()-t2
        }

        return ret
    }

    //セッションの切替を検出
    fun isChangeSession():Boolean{
        return sd.track_number!=this.track_number
        || sd.sessionType!=this.sessionType
    }

    @Throws(InterruptedException::class)
    fun sleep(){
        val deadline = System.nanoTime() + sd.timeDiff
        if(sd.timeDiff > 0){
            while (System.nanoTime() < deadline){
                TimeUnit.MICROSECONDS.sleep(100)
            }
            // The wall-clock sample is reset here so the next diff does not count the sleep as
            // elapsed time.
            sd.systime = System.nanoTime()
        }
    }

}
