package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags

/**
 * One entry of a player's range undo history: the hand range + tags in force
 * at the given number of board cards.
 */
data class RangeStep(val boardCards: Int, val range: HandRange, val tags: RangeTags)
