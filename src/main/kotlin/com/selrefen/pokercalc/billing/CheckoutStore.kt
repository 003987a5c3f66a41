package com.selrefen.pokercalc.billing

/** Where the licence key of a browser checkout is kept between runs. */
interface CheckoutStore {
    /** The stored checkout, or null when there is none. */
    fun load(): KeyCheckout?

    fun save(checkout: KeyCheckout)

    fun clear()
}

/** A browser checkout: the licence key, the page it was bought on and the token to ask for its status. */
data class KeyCheckout(
    val keyId: String,
    val privateKeyBase64: String,
    val checkoutUrl: String,
    val statusToken: String,
)
