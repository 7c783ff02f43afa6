/*
 * First-in, first-out queue of byte arrays; every method locks the instance, so several threads
 * can share it.
 */
package net.sellatro.f1_2017.lib

import java.util.ArrayList

class SynchronizedBuffer() {
    private val array = ArrayList<ByteArray>()

    @Synchronized
    fun add(data:ByteArray) {
        array.add(data)
    }
    @Synchronized
    fun get():ByteArray {
        // An empty queue yields an empty array, never null.
        var ret: ByteArray = byteArrayOf()
        if(array.size > 0){
            ret = array[0]
            array.removeAt(0)
        }
        return ret
    }
    @Synchronized
    fun size():Int{
        return array.size
    }
    @Synchronized
    fun clear(){
        array.clear()
        array.trimToSize()
    }
}
