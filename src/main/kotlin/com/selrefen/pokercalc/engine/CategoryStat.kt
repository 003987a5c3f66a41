package com.selrefen.pokercalc.engine

/**
 * Per-category combo counts together with their total [weight].
 */
class CategoryStat(val combos: IntArray, val weight: Double)
