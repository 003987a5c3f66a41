package com.selrefen.pokercalc.ui.board

/**
 * Like ItemKeyAt, but the key function may return null.
 */
class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
