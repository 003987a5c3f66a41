package com.selrefen.pokercalc.ui.equity

/** Content type for the indexed player list; all items share the default (null) type. */
private class ItemContentTypeLambda(private val items: List<PlayerInput>) : (Int) -> Any? {
    /**
     * items[index] is read only so that an out-of-range index throws; the type is always null.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
