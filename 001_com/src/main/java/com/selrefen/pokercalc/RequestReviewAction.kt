/*
 * Exposes the billing store's review request as a no-argument callback.
 */
package com.selrefen.pokercalc

import com.selrefen.pokercalc.billing.BillingStore

private class RequestReviewAction(private val store: BillingStore) : () -> Unit {
    override fun invoke() = store.requestReview()
}
