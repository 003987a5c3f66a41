package com.selrefen.pokercalc.billing

/**
 * Product ids. Prices are never encoded here; they come from the store listing.
 */
object ProProducts {
    const val PRO = "com.selrefen.flopline.pro"

    /**
     * The Pro trial is itself a store purchase, so the 7-day window starts at the
     * store's purchase time.
     */
    const val TRIAL = "com.selrefen.flopline.trial7"

    /**
     * TRIAL is left out here; StoreTrialService buys it by its own id.
     */
    val ALL = listOf(PRO)
}
