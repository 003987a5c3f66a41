package com.selrefen.pokercalc.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The platform store behind [Billing].
 */
interface BillingStore {

    /**
     * These three are the only members without a default, so every store must implement them. A
     * store that overrides nothing else can buy in-app, charges, emits no updates and shares no
     * user id.
     */
    suspend fun snapshot(): StoreSnapshot?

    suspend fun purchase(productId: String): PurchaseResult?

    suspend fun restore(): StoreSnapshot?

    /** Emits whenever an entitlement may have changed. Empty by default. */
    val updates: Flow<Unit> get() = emptyFlow()

    /** Ask the platform for a review. Does nothing by default. */
    fun requestReview() {}

    /**
     * An identifier for the user this install belongs to that can be shared with another install.
     * Null by default.
     */
    suspend fun shareableUserId(): String? = null

    /**
     * Move this device's purchases onto the given user id. A no-op returning false by default.
     */
    suspend fun adopt(appUserId: String): Boolean = false

    /** Whether an in-app purchase can be started here. */
    val canBuy: Boolean get() = true

    /** Whether purchases are handed to the browser rather than the OS store. */
    val purchaseInBrowser: Boolean get() = false

    /** True for stores that do not charge at all. */
    val everythingFree: Boolean get() = false
}
