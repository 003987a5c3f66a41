/*
 * Wraps a store's review request as a callback bound to that exact store.
 */
package com.selrefen.pokercalc

import com.selrefen.pokercalc.billing.BillingStore

internal fun requestReviewAction(store: BillingStore): () -> Unit = store::requestReview
