package com.selrefen.pokercalc.ui.equity

/** Item key for the indexed player list: the given key function applied to index and item. */
private class ItemKeyLambda(
    private val key: (index: Int, item: PlayerInput) -> Any,
    private val items: List<PlayerInput>,
) : (Int) -> Any {
    /**
     * The index must be within items, and each key must be unique, as lazy lists require.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
