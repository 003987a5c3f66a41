package com.selrefen.pokercalc.ui.board

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
object DefaultItemKey : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}
