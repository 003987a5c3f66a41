package com.selrefen.pokercalc.ui.range

/**
 * One materialised label's stats: combo count, share of the range, and equity when a breakdown is
 * available.
 */
data class SubrangeStat(
  val tag: Subrange,
  /** Combo count, weight-scaled. */
  val combos: Double,
  /** 0..1 share of the whole range. */
  val share: Double,
  /** Equity of the label, or null without a breakdown or without any samples for its combos. */
  val equity: Double?,
)
