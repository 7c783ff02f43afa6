/*
 * Holds fixed application settings in a companion object: name, version, a data directory below
 * CommonConfig.dir, a log path format, a register URL prefix, a log flush value and a tyre code
 * map.
 */
package net.sellatro.f1_2017.nekometlin

import net.sellatro.f1_2017.lib.CommonConfig

class AppConfig
{
    companion object
    {
        val appName = "F1-2017 Nekometlin"
        val appVersion = "1.0.0"
        val dirData = "${CommonConfig.dir}/data"
        
        // %s takes a file name, so formatting "a.log" gives "<dir>/data/a.log".
        val logFilePathFormat = "$dirData/%s"
        
        // Ends in "ch=", so a value is appended to it.
        val driverRegister = "http://telemetry.example/c/sync/dregister.php?ch="
        
        val logFlush = 300
        
        // Keys join a code and a year with "_", so "3_2017" gives "M".
        val tyres = mapOf("0_2017" to "US", "1_2017" to "SS", "2_2017" to "S", "3_2017" to "M",
                          "4_2017" to "H", "5_2017" to "I", "6_2017" to "W", "9_2017" to "-",
                          "0_1980" to "DC", "1_1980" to "DC", "2_1980" to "DC", "3_1980" to "DC",
                          "4_1980" to "DC", "5_1980" to "WC", "6_1980" to "WC", "9_1980" to "-",
                          "0_0"    to "-",  "9_0"    to "-")
    }
}
