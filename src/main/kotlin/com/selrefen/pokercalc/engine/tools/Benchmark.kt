package com.selrefen.pokercalc.engine.tools

import com.selrefen.pokercalc.engine.EngineBenchmark

/**
 * Prints the engine benchmark for the current JVM.
 */
fun main() {
    // Names the JVM so benchmark timings can be compared across runtimes.
    println("platform: ${System.getProperty("java.vm.name")} ${System.getProperty("java.vm.version")}")
    EngineBenchmark.run().forEach(::println)
}
