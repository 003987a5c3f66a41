/*
 * Orders indexed doubles largest value first by swapping compareValues' arguments.
 */
package com.selrefen.pokercalc.ui.equity

private class DescendingByValueComparator : Comparator<IndexedValue<Double>> {
    override fun compare(a: IndexedValue<Double>, b: IndexedValue<Double>) =
        compareValues(b.value, a.value)
}
