/*
 * Base for a JavaFX ScheduledService in which each run calls exec() on the worker thread through
 * the task built by createTask. Subclasses supply the ViewData and makeViewData, and their exec
 * can call the base exec, which waits while lock is set. The class also holds flags and counters
 * for subclasses, plus JMX beans that gcThread and debugSysInfo read to log heap and CPU use.
 */
package net.sellatro.f1_2017.nekometlin

import com.sun.management.OperatingSystemMXBean

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

import javafx.concurrent.ScheduledService
import javafx.concurrent.Task

import kotlin.concurrent.thread

import net.sellatro.f1_2017.lib.Debugger
import net.sellatro.f1_2017.nekometlin.view.ViewData
import net.sellatro.f1_2017.nekometlin.view.ViewDataCommunicator
import net.sellatro.f1_2017.nekometlin.view.ViewStats

abstract class BaseService : ScheduledService<Void>() {
    abstract var vd: ViewData
    val comc = ViewDataCommunicator()
    val coms = ViewDataCommunicator()
    val viewStats = ViewStats()
    val debugger = Debugger(AppConfig.appName)
    val osMX = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean
    val memMX = ManagementFactory.getMemoryMXBean()
    val gcExecTime = 705032704
    /**
     * 350 * 1024 * 1024 is 367,001,600 bytes, the committed-heap limit that gcThread compares
     * against.
     */
    val gcExecMemory = 350 * 1024 * 1024
    var stat = 0
    var lock = false
    var ddIdx = 0
    var ddIdxPos = 0
    var updateDD = false
    var updateSettings = false
    var isRestart = false
    var viewServer = 0
    var vsActive = false
    var conCnt = 0
    var taskStart = 0L

    /**
     * Creates the task that runs exec().
     *
     * @return Task<Void>.
     */
    protected override fun createTask(): Task<Void> {
        // Returning null satisfies the Void? type, so the task's only effect comes from exec.
        return object : Task<Void>() {
            override fun call(): Void? {
                exec()
                return null
            }
        }
    }

    open fun exec() {
        // Polls every millisecond until another thread clears lock, and the task does not finish
        // while lock stays true.
        while (lock) {
            TimeUnit.MILLISECONDS.sleep(1)
        }
    }

    abstract fun makeViewData()

    // Runs a GC once the current task has been running for gcExecTime ns and committed heap exceeds gcExecMemory.
    fun gcThread() {
        thread {
            while (true) {
                // The time check subtracts taskStart from System.nanoTime(), so taskStart must
                // hold a nanoTime reading for the result to be an elapsed time.
                if (System.nanoTime() - taskStart < gcExecTime) {
                    TimeUnit.SECONDS.sleep(1)
                    continue
                }
                if (memMX.heapMemoryUsage.committed > gcExecMemory) {
                    // Dividing by 1048576 turns bytes into whole MB, and multiplying by 100 turns
                    // the 0–1 processCpuLoad into a percent.
                    debugger.logInfo(this.javaClass.canonicalName,
                            String.format("GC exec - mem: %4dMB, cpu: %.2f%%",
                                    memMX.heapMemoryUsage.committed / 1048576, osMX.processCpuLoad * 100))

                    System.gc()

                    debugger.logInfo(this.javaClass.canonicalName,
                            String.format("GC done - mem: %4dMB, cpu: %.2f%%",
                                    memMX.heapMemoryUsage.committed / 1048576, osMX.processCpuLoad * 100))
                }
            }
        }
    }

    /**
     * Logs committed heap, non-heap used and heap used in whole MB, then process CPU in percent.
     */
    fun debugSysInfo() {
        debugger.logInfo(this.javaClass.canonicalName,
                String.format("mem: %4dMB(%4d:%4d), cpu: %.2f%%",
                        memMX.heapMemoryUsage.committed / 1048576,
                        memMX.nonHeapMemoryUsage.used / 1048576,
                        memMX.heapMemoryUsage.used / 1048576,
                        osMX.processCpuLoad * 100))
    }
}
