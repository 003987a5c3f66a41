package com.selrefen.pokercalc.engine

/** The made hand and the draws of a hand. */
data class HandFeatures(val made: MadeHand, val draws: Set<DrawType>)
