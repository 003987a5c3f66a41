package com.selrefen.pokercalc.calc

/** How many worker cores to use: every core the machine reports. */
actual fun availableCores(): Int = Runtime.getRuntime().availableProcessors()
