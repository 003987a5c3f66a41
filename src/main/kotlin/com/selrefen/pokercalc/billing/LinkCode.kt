package com.selrefen.pokercalc.billing

/**
 * A short one-time code for linking another device, with its expiry.
 */
data class LinkCode(val code: String, val expiresAt: Long) {
    /**
     * Groups of four: "ABCD2345" shows as "ABCD-2345"; normalise drops the hyphen.
     */
    val shown: String get() = code.chunked(4).joinToString("-")
}
