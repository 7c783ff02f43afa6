package net.sellatro.f1_2017.nekometlin

import java.io.PrintWriter

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class BaseAppStartClosure74x1(app: BaseApp) : MutablePropertyReference0(app) {
    override val name: String
        get() = "errorWriter"
    override val signature: String
        get() = "getErrorWriter()Ljava/io/PrintWriter;"
    override val owner: KDeclarationContainer
        get() = BaseApp::class

    override fun get(): Any? {
        return (this.receiver as BaseApp).errorWriter
    }

    override operator fun set(value : Any?) {
        (this.receiver as BaseApp).errorWriter = value as PrintWriter?
    }
}
