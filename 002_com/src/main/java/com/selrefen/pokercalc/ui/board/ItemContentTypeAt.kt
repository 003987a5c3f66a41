package com.selrefen.pokercalc.ui.board

/**
 * Applies contentType to items[index]; an out-of-range index throws here.
 */
class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<*>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
