/*
 * Shared constants: limits for lap time, sector time, speed and car count, fallback player and
 * driver names, and the working directory used to build file paths.
 */
package net.sellatro.f1_2017.lib

class CommonConfig {
    companion object {
        val dir = System.getProperty("user.dir")
        val laptimeMax = 9999.999f
        val sectortimeMax = 599.999f
        val kphMax = 355
        val carsMax = 20

        val defaultPlayerName = "Player"
        val defaultPlayerNameShort = "YOU"
        val defaultDriverName = "Driver Unknown"
        val defaultDriverNameShort = "ERR"
    }
}
