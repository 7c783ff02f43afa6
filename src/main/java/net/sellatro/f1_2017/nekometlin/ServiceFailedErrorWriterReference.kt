/*
 * Bound mutable property reference to a BaseApp's errorWriter; it gives the property's name,
 * getter signature and owner class, and reads or writes the property through the receiver.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.PrintWriter

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class ServiceFailedErrorWriterReference(app: BaseApp) : MutablePropertyReference0(app) {
    override val name: String
        get() = "errorWriter"
    override fun getSignature(): String = "getErrorWriter()Ljava/io/PrintWriter;"
    /**
     * Returns the BaseApp KClass directly.
     */
    override fun getOwner(): KDeclarationContainer = BaseApp::class

    override fun get(): Any? {
        return (this.receiver as BaseApp).errorWriter
    }

    /**
     * A non-null value that is not a PrintWriter makes the cast throw.
     */
    override fun set(value : Any?) {
        (this.receiver as BaseApp).errorWriter = value as PrintWriter?
    }
}
