/*
 * Content-type lookup for list items that returns null for every index.
 */
package com.selrefen.pokercalc.ui.equity

private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
