package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandClass

/** Equity of one hand class together with its weight. */
data class ClassEquity(val handClass: HandClass, val equity: Double, val weight: Double)
