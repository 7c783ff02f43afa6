/*
 * Entry point that launches Nekometlin as the JavaFX application with the given arguments.
 */
package net.sellatro.f1_2017.nekometlin

import javafx.application.Application

fun main(args: Array<String>) {
    Application.launch(Nekometlin::class.java, *args)
}
