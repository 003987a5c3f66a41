package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandClass

/**
 * Equity of one hand class within a range, with its [weight] in that range.
 */
data class ClassEquity(val handClass: HandClass, val equity: Double, val weight: Double)
