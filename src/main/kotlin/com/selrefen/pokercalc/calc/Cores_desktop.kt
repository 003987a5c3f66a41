package com.selrefen.pokercalc.calc

/** How many worker cores to use: every core the machine reports. */
fun availableCores(): Int = Runtime.getRuntime().availableProcessors()
