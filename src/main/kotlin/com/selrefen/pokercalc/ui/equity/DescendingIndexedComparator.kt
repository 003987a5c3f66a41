package com.selrefen.pokercalc.ui.equity

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/** Orders indexed values by value, largest first. */
private class DescendingIndexedComparator : Comparator<IndexedValue<Double>> {
    /**
     * Swapping the arguments sorts largest first, so 0.7 comes before 0.3.
     */
    override fun compare(a: IndexedValue<Double>, b: IndexedValue<Double>): Int =
        compareValues(b.value, a.value)
}
