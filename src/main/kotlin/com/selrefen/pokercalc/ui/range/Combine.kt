package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandRange

/** How the hand-range combiner dialog merges its selection into the active range. */
enum class Combine {
    /** The selection becomes the range. */
    REPLACE,

    /** The selection is added to the range. */
    ADD,

    /** The selection is removed from the range. */
    SUBTRACT;

    /** Apply this operation: returns the new range from [current] and the [picked] selection. */
    fun apply(current: HandRange, picked: HandRange): HandRange = when (this) {
        // REPLACE ignores [current] entirely, so an empty selection leaves an empty range.
        REPLACE -> picked
        ADD -> current + picked
        SUBTRACT -> current - picked
    }
}
