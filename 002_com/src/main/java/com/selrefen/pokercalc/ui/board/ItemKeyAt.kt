package com.selrefen.pokercalc.ui.board

/**
 * Applies key to items[index]; key must never return null here.
 */
class ItemKeyAt(val key: (Any?) -> Any, val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
