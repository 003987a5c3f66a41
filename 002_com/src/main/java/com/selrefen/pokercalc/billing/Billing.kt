package com.selrefen.pokercalc.billing

/**
 * Process-global holder of the [BillingStore] the app talks to.
 *
 * Starts as [UnavailableStore]; [install] replaces it.
 */
object Billing {
    var store: BillingStore = UnavailableStore
        private set

    /**
     * Last call wins; anyone already holding the old store keeps it.
     */
    fun install(store: BillingStore) {
        this.store = store
    }
}
