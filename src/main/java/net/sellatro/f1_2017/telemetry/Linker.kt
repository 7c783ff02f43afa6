/*
 * Registers the player's driver with a remote sync server over HTTP and then fetches a shared
 * table of channels and their drivers. link builds a driver id from the telemetry data and sends
 * the registration on a background thread. Only when the server echoes the name back does that
 * thread call download, which parses the reply into channelList and driverList. Progress is
 * reported only through linkStatus, so callers poll it rather than waiting on a callback.
 */
package net.sellatro.f1_2017.telemetry

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.concurrent.thread
import net.sellatro.f1_2017.lib.Debugger
import org.apache.commons.codec.digest.DigestUtils

class Linker {
    /**
     * Status codes are grouped by phase: 0 is initial, 1 to 3 are registration, 10 to 12 are
     * download and 20 is linked.
     */
    val statInit = 0
    val statSendWait = 1
    val statSendFailed = 2
    val statSendSucceed = 3
    val statDownloadWait = 10
    val statDownloadFailed = 11
    val statDownloadSucceed = 12
    val statLinked = 20

    /**
     * sync, dlist and data are getters, so changing server redirects all three endpoints.
     */
    var server = "http://telemetry-sync.example/F1-2017/sync/"
    val sync get() = server+"sync.php"
    val dlist get() = server+"dlist.php"
    val data get() = server+"_sync.dat"

    var did = ""
    /**
     * Entry i holds the drivers for channelList[i], each as "key,code".
     */
    val driverList = ArrayList<ArrayList<String>>()
    val channelList = ArrayList<Int>()
    var linkStatus = statInit
    /**
     * MD5 hex of the last downloaded body, used to skip reparsing an unchanged table.
     */
    var digest = ""

    val waitTime = 3L
    fun link(ch:Int, name:String, td:TelemetryData) {
        // Any other status, including the waiting and failed ones, makes the call a no-op.
        if (linkStatus != statInit && linkStatus != statDownloadSucceed && linkStatus != statLinked) return

        linkStatus = statSendWait
        // Era is space-padded to width 4 and driverId zero-padded to 2, so era 2017 with driverId
        // 7 gives "201707".
        did = "%4d%02d".format(td.dw.era, td.dcl[td.dw.player_car_index].driverId)
        val url = URL("%s?act=Reg&ch=%d&idx=%s&name=%s".format(sync,ch, did, URLEncoder.encode(name, "UTF-8")))
        // the server echoes the registered name inside a table cell
        val checkStr = "\">%s</td>".format(name)
        // Turning keep-alive off is process-wide, so each attempt opens a fresh connection.
        System.setProperty("http.keepAlive", "false")
        val d = Debugger("lib")
        d.logInfo(javaClass.canonicalName, "link request: %s".format(url))
        thread(start=true){
            // Up to three tries, each preceded by a random delay of under one second.
            for (i in 1..3) {
                randWait()
                val http = url.openConnection() as HttpURLConnection
                http.connectTimeout = 3000
                http.requestMethod = "GET"
                try {
                    http.connect()
                    http.responseCode   // a refused connection or a broken answer fails here, and is tried again
                } catch (e: IOException) {
                    d.logInfo(javaClass.canonicalName, "connection failed")
                    http.disconnect()
                    _wait(waitTime)
                    continue
                }
                if (http.responseCode == 200) {
                    val allText = http.inputStream.bufferedReader().use { it.readText() }
                    d.logInfo(javaClass.canonicalName, "OK, http response:%s".format(allText))
                    // A 200 reply without the echoed name neither breaks nor sleeps, so the next
                    // try follows after only randWait.
                    if (allText.indexOf(checkStr) >= 0) {
                        linkStatus = statSendSucceed
                        break
                    }
                } else {
                    d.logInfo(javaClass.canonicalName, "NG, http response:%d,%s".format(http.responseCode,http.responseMessage))
                    http.disconnect()
                    _wait(waitTime)
                }
            }
            // A status still at statSendWait means no try saw the echoed name.
            if (linkStatus == statSendWait) linkStatus = statSendFailed else download()
        }
    }

    /**
     * Fetches the sync table on its own thread and parses it into channelList and driverList.
     */
    private fun download() {
        linkStatus = statDownloadWait
        val url = URL(data)
        // patterns for the serialized channel/driver table
        val ptn1 = Pattern.compile("^a:(\\d+):\\{(.+)\\}\$")
        // ptn2 takes each channel key and the entries after its time field, up to the first
        // closing brace; ptn3 then turns i:3;s:6:"AB12CD"; into "3,AB12CD".
        val ptn2 = Pattern.compile("i:(\\d+);a:\\d+:\\{s:\\d+:\"time\";(i:\\d+;[^\\}]+\\})")
        val ptn3 = Pattern.compile("i:(\\d+);s:\\d+:\"([0-9A-Z]+)\";")
        // Shadows the class field, so download waits 5 seconds rather than 3.
        val waitTime = 5L
        System.setProperty("http.keepAlive", "false")
        thread(start=true) {
            _wait(waitTime)
            // There is no break, so the table is fetched three times, five seconds apart.
            for (i in 1..3) {
                val http = url.openConnection() as HttpURLConnection
                try {
                    http.connectTimeout = 3000
                    http.requestMethod = "GET"
                    http.connect()
                    http.responseCode   // a refused connection or a broken answer fails here, and is tried again
                } catch (e: IOException) {
                    http.disconnect()
                    _wait(waitTime)
                    continue
                }
                if (http.responseCode == 200) {
                    try {
                        val allText = http.inputStream.bufferedReader().use { it.readText() }
                        val m1 = ptn1.matcher(allText)
                        val digest = DigestUtils.md5Hex(allText)
                        // The lists are cleared and rebuilt only when the body differs from the
                        // last one.
                        if (digest.compareTo(this.digest) != 0) {
                            this.digest = digest
                            channelList.clear()
                            driverList.clear()
                            // If the outer pattern does not match, the lists stay empty but the
                            // status still becomes succeeded.
                            if (m1.find()) {
                                val m2 = ptn2.matcher(m1.group(2))
                                while (m2.find()) {
                                    val drivers = ArrayList<String>()
                                    val ch = m2.group(1).toInt()
                                    channelList.add(ch)
                                    val m3 = ptn3.matcher(m2.group(2))
                                    while (m3.find()) {
                                        val dStr = "%s,%s".format(m3.group(1),m3.group(2))
                                        drivers.add(dStr)
                                    }
                                    driverList.add(drivers)
                                }
                            }
                        }
                        http.inputStream.close()
                        linkStatus = statDownloadSucceed
                    } catch (e: IOException) {
                        // A later pass can still overwrite this with statDownloadSucceed.
                        linkStatus = statDownloadFailed
                    }
                }
                http.disconnect()
                _wait(waitTime)
            }
            // The status is still waiting only if no pass got a 200.
            if (linkStatus == statDownloadWait) linkStatus = statDownloadFailed
        }
    }

    fun _wait(sec:Long) { TimeUnit.SECONDS.sleep(sec) }

    fun randWait() { TimeUnit.MILLISECONDS.sleep((Math.random() * 1000).toLong()) }
}
