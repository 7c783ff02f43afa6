package net.sellatro.f1_2017.lib

class PosData(private val idx:Int, private val pos:Int) {
    fun getIdx() :Int = idx
    fun getPos() :Int = pos

}
