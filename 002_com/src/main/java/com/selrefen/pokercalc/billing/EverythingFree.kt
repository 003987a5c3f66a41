package com.selrefen.pokercalc.billing

/**
 * A store that reports Pro as owned and completes every purchase locally.
 */
object EverythingFree : BillingStore {
    /**
     * One shared snapshot: Pro owned since epoch millis 0, no catalog products.
     */
    private val snapshot = StoreSnapshot(
        products = emptyList(),
        owned = listOf(OwnedProduct("com.selrefen.flopline.pro", purchasedAtMillis = 0L)),
    )

    override suspend fun snapshot(): StoreSnapshot = snapshot

    /**
     * Any productId reports PURCHASED, and nothing is recorded.
     */
    override suspend fun purchase(productId: String): PurchaseResult =
        PurchaseResult.PURCHASED

    override suspend fun restore(): StoreSnapshot = snapshot

    override val everythingFree: Boolean get() = true
}
