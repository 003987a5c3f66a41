package com.selrefen.pokercalc.billing

/**
 * One owned (or pending) product.
 * [pending] means the purchase was started but not settled.
 * A pending purchase grants nothing.
 */
data class OwnedProduct(
    val id: String,
    val purchasedAtMillis: Long,
    val pending: Boolean = false
)
