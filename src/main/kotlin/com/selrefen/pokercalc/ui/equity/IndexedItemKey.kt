/*
 * Item key function that passes the index and its item to key.
 */
package com.selrefen.pokercalc.ui.equity

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
