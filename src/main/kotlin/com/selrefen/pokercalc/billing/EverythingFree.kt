/*
 * A billing store that reports everything free and always serves one fixed snapshot owning PRO at
 * time zero, while purchase succeeds without changing anything.
 */
package com.selrefen.pokercalc.billing

object EverythingFree : BillingStore {
    private val snapshot = StoreSnapshot(
        products = emptyList(),
        owned = listOf(
            OwnedProduct(ProProducts.PRO, 0L),
        ),
    )

    override val everythingFree: Boolean get() = true

    override suspend fun snapshot(): StoreSnapshot = snapshot

    override suspend fun purchase(productId: String): PurchaseResult = PurchaseResult.PURCHASED

    override suspend fun restore(): StoreSnapshot = snapshot
}
