/*
 * Stand-in for the driver-link sync server that Linker calls, which cannot be had here. An HTTP server
 * on this machine: sync.php?act=Reg&ch=&idx=&name= stores the name for that channel and driver id
 * (era and id, as "201709") and answers a page listing the channel's names; _sync.dat answers the
 * table of channels and names in the serialized form that Linker.download parses.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=net.sellatro.f1_2017.stubs.SyncServerStandInKt -Dexec.args="21950"
 * and put http://127.0.0.1:21950/F1-2017/sync/ into linkServer of settings.xml.
 */
package net.sellatro.f1_2017.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap

class SyncServer(port: Int) {
    // channel -> driver id -> short name
    val channels = TreeMap<Int, TreeMap<String, String>>()
    var requests = 0
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/F1-2017/sync/sync.php") { register(it) }
        http.createContext("/F1-2017/sync/_sync.dat") { answer(it, 200, table()) }
        http.start()
    }

    @Synchronized
    fun register(ch: Int, idx: String, name: String) {
        // names as the table holds them: three letters or digits
        if (Regex("[0-9A-Z]{3}").matches(name) && Regex("[0-9]{6}").matches(idx))
            channels.getOrPut(ch) { TreeMap() }[idx] = name
    }

    fun register(exchange: HttpExchange) {
        requests++
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ch = query["ch"]?.toIntOrNull()
        if (query["act"] != "Reg" || ch == null) return answer(exchange, 400, "bad request")
        register(ch, query["idx"] ?: "", query["name"] ?: "")
        val rows = synchronized(this) { channels[ch]?.entries?.joinToString("") { "<tr><td>${it.key}</td><td class=\"name\">${it.value}</td></tr>" } ?: "" }
        answer(exchange, 200, "<html><body><h1>Channel $ch</h1><table>$rows</table></body></html>")
    }

    @Synchronized
    fun table(): String {
        val entries = channels.entries.joinToString("") { (ch, drivers) ->
            val names = drivers.entries.joinToString("") { "i:${it.key};s:${it.value.length}:\"${it.value}\";" }
            "i:$ch;a:${drivers.size + 1}:{s:4:\"time\";i:${System.currentTimeMillis() / 1000};$names}"
        }
        return "a:${channels.size}:{$entries}"
    }

    fun answer(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = http.stop(0)
}

fun main(args: Array<String>) {
    SyncServer(args.getOrNull(0)?.toInt() ?: 21950)
    println("sync server stand-in listening")
}
