package com.selrefen.pokercalc.billing

/**
 * The platform-neutral face of purchases. The platform installs its own [BillingStore] here.
 */
object Billing {

    /** Unavailable until the platform implementation is installed. */
    var store: BillingStore = UnavailableStore
        /**
         * Only install() can change the store, so other code can read it but not swap it.
         */
        private set

    /** Replaces the current store with the platform implementation. */
    fun install(store: BillingStore) {
        this.store = store
    }
}
