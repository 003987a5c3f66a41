package com.selrefen.pokercalc.billing

/**
 * The store's current state: catalog (with prices) plus owned products.
 */
data class StoreSnapshot(
    val products: List<StoreProduct>,
    val owned: List<OwnedProduct>
) {
    /** The display price for [id], or null when the store lists no such product. */
    fun price(id: String): String? = products.firstOrNull { it.id == id }?.price

    /**
     * Only settled entries count; an id listed both pending and settled is owned, not pending.
     */
    fun owns(id: String): Boolean = owned.any { it.id == id && !it.pending }

    /** Started but not yet settled. */
    fun pending(id: String): Boolean = owned.any { it.id == id && it.pending } && !owns(id)
}
