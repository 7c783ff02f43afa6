/*
 * Collects text messages in a StringBuffer, newest first. clone gives the copy its own buffer so
 * the two never share text, and getClear reads and empties it in one call.
 */
package net.sellatro.f1_2017.lib

import java.io.Serializable

class MessageBuffer : Serializable, Cloneable {
    var msg = StringBuffer()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): MessageBuffer {
        val o = super.clone() as MessageBuffer
        o.msg = StringBuffer(msg)
        return o
    }

    // newest text goes first, separated from the older ones by a line break
    fun add(text: String) {
        // Adding "a" then "b" yields "b", a line separator, then "a".
        if (msg.length > 0) {
            val tmp = StringBuffer(text).append(System.lineSeparator())
            msg.insert(0,tmp)
        } else {
            msg.append(text)
        }
    }

    fun set(text: String) {
        clear()
        msg.append(text)
    }

    fun get(): String {
        return msg.toString()
    }

    fun isEmpty(): Boolean {
        return (0 == msg.length)
    }

    fun clear() {
        // trimToSize also releases the buffer's spare capacity.
        msg.setLength(0)
        msg.trimToSize()
    }

    fun getClear(): String {
        val ret = get()
        clear()
        return ret
    }
}
