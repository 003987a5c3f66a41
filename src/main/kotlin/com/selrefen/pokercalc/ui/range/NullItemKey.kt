package com.selrefen.pokercalc.ui.range

/** Item lambda that ignores its item and always returns null. */
object NullItemKey : (Any) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible value.
     */
    override fun invoke(item: Any): Nothing? = null
}
