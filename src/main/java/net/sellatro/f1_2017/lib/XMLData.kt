/*
 * Looks up driver, team and track details by building XPath strings from era and id numbers and
 * passing them to the inherited getValue. The bundled data.xml is loaded once at construction.
 */
package net.sellatro.f1_2017.lib

import java.net.URL
import org.dom4j.DocumentException

class XMLData: XMLdom4j() {
    val keyDriverBase:String = "//data/era[@v='%s']/drivers/id[@v='%s']"
    val keyDriverName:String = "$keyDriverBase/name"
    val keyDriverNameShort:String = "$keyDriverBase/short"
    val keyTeamBase:String = "//data/era[@v='%s']/teams/id[@v='%s']"
    val keyTeamName:String = "$keyTeamBase/name"
    val keyDriverTeam:String = "$keyDriverBase/team"
    val keyTrackBase:String = "//data/tracks/track[@id='%s']"
    val keyTrackName:String = "$keyTrackBase/name"
    val keyTrackSpeedTrap:String = "$keyTrackBase/speedtrap"

    override val file: URL = javaClass.classLoader.getResource("data.xml")

    init {
        // Runs after file is set, because initializers execute in declaration order.
        load()
    }

    @Throws(DocumentException::class)
    fun getDriverName(era: Int, id: Int):String{
        val key = String.format(keyDriverName, era, id)
        return getValue(key)
    }
    @Throws(DocumentException::class)
    fun getDriverNameShort(era: Int, id: Int):String{
        val key = String.format(keyDriverNameShort, era, id)
        return getValue(key)
    }
    fun getTeamName(era: Int, id: Int):String{
        val key = String.format(keyTeamName, era, id)
        return getValue(key)
    }
    @Throws(DocumentException::class)
    fun getTrackName(id: Int):String{
        val key = String.format(keyTrackName, id)
        return getValue(key)
    }
    @Throws(DocumentException::class)
    fun getTrackSpeedTrap(id: Int):Int{
        val key = String.format(keyTrackSpeedTrap, id)
        // Speed trap text that is not an integer makes toInt throw NumberFormatException.
        return getValue(key).toInt()
    }
}
