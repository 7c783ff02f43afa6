/*
 * Example remote viewer for the program's view data server (the viewer itself is not part of this code).
 * It connects with ViewDataCommunicator.client, asks with get() and prints what arrives.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=net.sellatro.f1_2017.stubs.ViewerStandInKt -Dexec.args="127.0.0.1 21920 10"
 * Arguments: host port [how many times to ask, once a second]
 */
package net.sellatro.f1_2017.stubs

import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.nekometlin.view.ViewDataCommunicator

fun main(args: Array<String>) {
    val com = ViewDataCommunicator()
    com.client(args[0], args[1].toInt())
    repeat(args.getOrNull(2)?.toInt() ?: 10) {
        val vd = com.get()
        if (com.stat != com.statActive) {
            println("connection closed")
            return
        }
        println("%s %s %s lap %d/%d".format(vd.trackName, vd.trackSize, vd.sessionName, vd.lap, vd.lapTotal))
        for ((i, tt) in vd.tt.withIndex())
            println("%2d %s lap %2d %9s %9s".format(vd.pos[i], tt.driverNameShort, tt.lap,
                    Funcs.toTimeAuto(tt.interval, 0, 1, 60), Funcs.toTimeAuto(tt.lastLapTime, 0, 0, 600)))
        Thread.sleep(1000)
    }
    com.close(com.statClose)
}
