/*
 * Writes debug lines to debug.log in the working directory, but only if a _DEBUG marker file
 * exists there when the object is built; otherwise every log call does nothing. Each call opens an
 * appending file handler and writes one message through the logger named after name. It then
 * flushes, closes and detaches the handler, so no file stays open between calls.
 */
package net.sellatro.f1_2017.lib

import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

class Debugger(val name: String) {
    var isDebug = false
    val debugFile  = "%s/debug.log".format(CommonConfig.dir)
    val forceDebug = "%s/_DEBUG".format(CommonConfig.dir)
    val debugLevel: Level = Level.INFO

    init {
        // debugging is switched on by the presence of the marker file
        val fd = File(forceDebug)
        if (fd.exists()) {
            isDebug = true
        }
        // Sets the process-wide SimpleFormatter pattern to timestamp with milliseconds, level,
        // message and any thrown text; it applies to every SimpleFormatter created afterwards.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1\$tY-%1\$tm-%1\$td %1\$tH:%1\$tM:%1\$tS.%1\$tL %4\$s %5\$s%6\$s%n")
    }

    /**
     * The log file is removed only while debugging is on.
     */
    fun delete() {
        if (isDebug) {
            val file = File(debugFile)
            if (file.isFile) {
                file.delete()
            }
        }
    }

    fun logFinest(cn: String, str: String) = log(Level.FINEST, cn, str)
    fun logFiner(cn: String, str: String) = log(Level.FINER, cn, str)
    fun logFine(cn: String, str: String) = log(Level.FINE, cn, str)
    fun logConfig(cn: String, str: String) = log(Level.CONFIG, cn, str)
    fun logInfo(cn: String, str: String) = log(Level.INFO, cn, str)
    fun logWarning(cn: String, str: String) = log(Level.WARNING, cn, str)
    fun logSevere(cn: String, str: String) = log(Level.SEVERE, cn, str)

    /**
     * Empty messages are skipped, and cn is written in front of the message text.
     */
    fun log(level: Level, cn: String, str: String) {
        if (isDebug && str.length > 0) {
            val logger = Logger.getLogger(name)
            val fileHandler = FileHandler(debugFile, true)
            if (isDebug && debugFile.length > 0) {
                fileHandler.formatter = SimpleFormatter()
                logger.addHandler(fileHandler)
                logger.level = debugLevel
            }

            val str2 = "%s %s".format(cn, str)
            logger.log(level, str2)

            fileHandler.flush()
            fileHandler.close()
            logger.removeHandler(fileHandler)
        }
    }
}
