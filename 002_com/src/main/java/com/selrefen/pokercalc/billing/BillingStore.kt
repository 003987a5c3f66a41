package com.selrefen.pokercalc.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Everything the app needs from the store: the catalog, ownership,
 * purchases and review requests.
 */
interface BillingStore {
    /**
     * The catalog plus ownership, read from the store.
     *
     * Null when the store can't be reached.
     */
    suspend fun snapshot(): StoreSnapshot?

    /** Starts the purchase flow for [productId]. */
    suspend fun purchase(productId: String): PurchaseResult

    /** Re-checks ownership with the store. */
    suspend fun restore(): StoreSnapshot?

    /**
     * Emits when ownership changes without a [purchase] call.
     *
     * Empty by default.
     */
    val updates: Flow<Unit> get() = emptyFlow()

    /** Asks for an in-app review. No-op by default. */
    fun requestReview() {}

    /** Whether entitlement gates should read as open. */
    val everythingFree: Boolean get() = false
}
