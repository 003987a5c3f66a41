package com.selrefen.pokercalc.billing

/** Result of querying the store: the listed products and what the user owns. */
data class StoreSnapshot(
    val products: List<StoreProduct>,
    val owned: List<OwnedProduct>,
) {
    fun price(id: String): String? = products.firstOrNull { it.id == id }?.price
    /**
     * A pending record never counts as owned.
     */
    fun owns(id: String): Boolean = owned.any { it.id == id && !it.pending }
    /**
     * Pending only when no completed record exists for the same id.
     */
    fun pending(id: String): Boolean = owned.any { it.id == id && it.pending } && !owns(id)
}
