/*
 * Measures elapsed nanoseconds between timeStart and timeEnd, keeping count, total, minimum and
 * maximum, and separately tracks the lowest and highest JVM total memory seen by memory. timeStart
 * must come before each timeEnd, since both use timeFrom.
 */
package net.sellatro.f1_2017.lib

class Performance(val limit: Long) {
    var timeFrom = 0L
    var timeCnt = 0L
    var timeTotal = 0L
    /**
     * -1 marks that no sample has been taken yet, for both the time and memory extremes.
     */
    var timeMin = -1L
    var timeMax = -1L
    var memoryMin = -1L
    var memoryMax = -1L

    fun timeStart() {
        timeFrom = System.nanoTime()
    }

    // measurements above a non-zero limit are ignored
    fun timeEnd() {
        val time = System.nanoTime() - timeFrom
        if (limit == 0L || time <= limit) {
            timeTotal += time
            timeCnt ++
            if (timeMin == -1L || timeMin > time) {
                timeMin = time
            }
            if (timeMax == -1L || timeMax < time) {
                timeMax = time
            }
        }
    }

    fun timeClear() {
        timeCnt = 0L
        timeMin = -1L
        timeMax = -1L
        timeTotal = 0L
    }

    fun timeMin(): Long {
        return timeMin
    }

    fun timeMax(): Long {
        return timeMax
    }

    /**
     * The average is an integer rounded down, or 0 when no sample was kept.
     */
    fun timeAverage(): Long {
        if (timeCnt > 0L) {
            return timeTotal / timeCnt
        } else {
            return 0L
        }

    }

    fun memory(): Long {
        val mem = Runtime.getRuntime().totalMemory()
        if (memoryMin == -1L || mem < memoryMin) {
            memoryMin = mem
        }
        if (memoryMax == -1L || mem > memoryMax) {
            memoryMax = mem
        }
        return mem
    }
}
