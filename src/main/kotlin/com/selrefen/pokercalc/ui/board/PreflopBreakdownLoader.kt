package com.selrefen.pokercalc.ui.board

import com.selrefen.pokercalc.engine.FlopAtlas
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown

/** Preflop breakdown for the given hand range and flop subset, taken from [atlas]. */
fun preflopBreakdown(
    atlas: FlopAtlas,
    hero: HandRange,
    subset: FlopSubset,
): PreflopBreakdown = atlas.breakdown(hero, subset)
