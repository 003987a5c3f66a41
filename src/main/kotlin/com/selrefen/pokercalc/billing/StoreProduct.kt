package com.selrefen.pokercalc.billing

/** A product as listed by the store: id and localized price string. */
data class StoreProduct(val id: String, val price: String)
