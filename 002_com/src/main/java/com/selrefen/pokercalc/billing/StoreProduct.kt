package com.selrefen.pokercalc.billing

/**
 * One product as the store knows it, in app terms.
 *
 * [price] is a display-ready price string.
 */
data class StoreProduct(
    val id: String,
    val price: String
)
