package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags

/** One player's input: hole cards or a range, plus folded state, an optional name and range tags. */
data class PlayerInput(
  val id: Int,
  val mode: InputMode = InputMode.CARDS,
  val cards: List<Card?>,
  val range: HandRange = HandRange.EMPTY,
  val folded: Boolean = false,
  val name: String = "",
  /** Tags attached to this player's range (see `ui.range.RangeTags`). */
  val tags: RangeTags = RangeTags.EMPTY,
)
