/*
 * Loads data.xml from the classpath when the object is built and answers driver, team and track
 * lookups from it. Each getter fills era and id into an XPath template and reads the matching text
 * through the inherited getValue.
 */
package net.sellatro.f1_2017.lib

import java.net.URL

import org.dom4j.DocumentException

class XMLData : XMLdom4j() {
	// データ参照キー
	val keyDriverBase = "//data/era[@v='%s']/drivers/id[@v='%s']"
	val keyDriverName = keyDriverBase + "/name"
	val keyDriverNameShort = keyDriverBase + "/short"

	val keyTeamBase = "//data/era[@v='%s']/teams/id[@v='%s']"
	val keyTeamName = keyTeamBase + "/name"
	val keyDriverTeam = keyDriverBase + "/team"
	
	val keyTrackBase = "//data/tracks/track[@id='%s']"
	val keyTrackName = keyTrackBase + "/name"
	val keyTrackSpeedTrap = keyTrackBase + "/speedtrap"

	// データファイル
	override val file : URL= javaClass.classLoader.getResource("data.xml")

	/**
	 * load runs in the constructor, so the getters can be called as soon as the object exists.
	 */
	init {
		// データファイル読み込み
		load()
	}

	@Throws(DocumentException::class)
	fun getDriverName(era : Int, id : Int) : String {
		val key = keyDriverName.format(era, id)
		return getValue(key)
	}

	@Throws(DocumentException::class)
	fun getDriverNameShort(era : Int, id : Int) : String {
		val key = keyDriverNameShort.format(era, id)
		return getValue(key)
	}

	@Throws(DocumentException::class)
	fun getTeamName(era : Int, id : Int) : String {
		val key = keyTeamName.format(era, id)
		return getValue(key)
	}

	@Throws(DocumentException::class)
	fun getTrackName(id : Int) : String {
		val key = keyTrackName.format(id)
		return getValue(key)
	}

	@Throws(DocumentException::class)
	fun getTrackSpeedTrap(id : Int) : Int {
		val key = keyTrackSpeedTrap.format(id)
		// toInt throws NumberFormatException unless the node text is a plain integer.
		return getValue(key).toInt()
	}
}
