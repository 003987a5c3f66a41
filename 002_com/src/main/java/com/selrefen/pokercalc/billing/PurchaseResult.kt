package com.selrefen.pokercalc.billing

/** The outcome of a purchase attempt. */
enum class PurchaseResult {
    /** Pro is now owned. */
    PURCHASED,

    /** The store hasn't settled; Pro unlocks once it does. */
    PENDING,

    /** Sheet dismissed — not an error. */
    CANCELLED,

    /** The store or network failed. */
    FAILED,

    /** The product isn't available in this store. */
    UNAVAILABLE
}
