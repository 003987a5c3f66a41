package com.selrefen.pokercalc.ui.board

import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.FlopAtlas
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange

/**
 * Preflop chance per custom category, looked up in [atlas] for the given hand range and
 * flop subset.
 */
fun preflopCustomChances(
    customs: CustomCategoriesUi,
    atlas: FlopAtlas,
    hand: HandRange,
    subset: FlopSubset,
): Map<CustomCategory, Double> =
    customs.list.associateWith { atlas.customChance(hand, subset, it) }
