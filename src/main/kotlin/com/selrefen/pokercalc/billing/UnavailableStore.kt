package com.selrefen.pokercalc.billing

/**
 * A [BillingStore] that knows nothing: no snapshot, no restore, and every purchase reports
 * [PurchaseResult.UNAVAILABLE]. Everything else falls back to the [BillingStore] defaults.
 */
object UnavailableStore : BillingStore {
    override suspend fun snapshot(): StoreSnapshot? = null
    /**
     * Unlike snapshot and restore, this never returns null: every purchase answers UNAVAILABLE.
     */
    override suspend fun purchase(productId: String): PurchaseResult? = PurchaseResult.UNAVAILABLE
    override suspend fun restore(): StoreSnapshot? = null
}
