/*
 * Bound mutable property reference to a BaseApp's errorWriter; get and set cast the stored
 * receiver to BaseApp and access the property directly.
 */
package net.sellatro.f1_2017.nekometlin

import java.io.PrintWriter

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound mutable reference to the <code>errorWriter</code> property of a <code>BaseApp</code>.
 */
internal class CloseErrorWriterReference (app: BaseApp) : MutablePropertyReference0(app)
{
    override val name: String
    get()
    {
        return "errorWriter";
    }


    override fun getSignature(): String
    {
        // The JVM name and descriptor of the property's getter.
        return "getErrorWriter()Ljava/io/PrintWriter;";
    }


    /**
     * The owner is the BaseApp KClass.
     */
    override fun getOwner(): KDeclarationContainer
    {
        return Reflection.getOrCreateKotlinClass(BaseApp::class.java);
    }


    override fun get(): Any?
    {
        return (this.receiver as BaseApp).errorWriter;
    }


    /**
     * A non-null value that is not a PrintWriter makes the cast throw ClassCastException.
     */
    override fun set(value: Any?)
    {
        (this.receiver as BaseApp).errorWriter = value as PrintWriter?;
    }
}
