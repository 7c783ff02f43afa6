/*
 * Holds an index paired with a position, both fixed at construction.
 */
package net.sellatro.f1_2017.lib

class PosData(val idx:Int, val pos:Int) {

}
