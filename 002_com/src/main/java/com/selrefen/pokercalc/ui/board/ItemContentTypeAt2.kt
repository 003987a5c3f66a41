package com.selrefen.pokercalc.ui.board

/**
 * Same as ItemContentTypeAt, except that its fields are private.
 */
class ItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
