package net.sellatro.f1_2017.lib

fun Byte.toUInt(): Int {
    return this.toInt().and(0xFF)
}
