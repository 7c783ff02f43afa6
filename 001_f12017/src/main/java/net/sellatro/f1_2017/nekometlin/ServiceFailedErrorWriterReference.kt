/*
 * Implements the Kotlin runtime's mutable property reference for errorWriter on one BaseApp
 * instance. Name, JVM getter signature and owner describe the property, while get and set read and
 * write it through the bound receiver.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.PrintWriter

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

// Bound reference to BaseApp.errorWriter
internal class ServiceFailedErrorWriterReference(
        app: BaseApp
) : MutablePropertyReference0(app) {
    override fun getName() = "errorWriter"

    override fun getSignature() = "getErrorWriter()Ljava/io/PrintWriter;"

    override fun getOwner(): KDeclarationContainer = BaseApp::class

    override fun get(): Any? {
        return (receiver as BaseApp).errorWriter
    }

    override fun set(value: Any?) {
        (receiver as BaseApp).errorWriter = value as PrintWriter?
    }
}
