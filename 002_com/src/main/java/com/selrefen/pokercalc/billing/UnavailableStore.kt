package com.selrefen.pokercalc.billing

import kotlinx.coroutines.flow.Flow

/** No store: nothing can be bought, no price is shown. */
object UnavailableStore : BillingStore {
    /**
     * Null reads as a store failure, so ProAccess.update keeps the cache unchanged.
     */
    override suspend fun snapshot(): StoreSnapshot? = null
    override suspend fun purchase(productId: String) = PurchaseResult.UNAVAILABLE
    override suspend fun restore(): StoreSnapshot? = null
}
