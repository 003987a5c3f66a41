package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags

/** One player's hand input: either concrete cards or a range. */
data class PlayerInput(
    val id: Int,
    val mode: InputMode = InputMode.CARDS,
    val cards: List<Card?>,
    val range: HandRange = HandRange.EMPTY,
    /** Whether the player has folded. */
    val folded: Boolean = false,
    val name: String = "",
    /** Per-player range tags. */
    val tags: RangeTags = RangeTags.EMPTY,
    /** This player's own range/tag undo history. */
    val history: List<RangeStep> = emptyList(),
)
