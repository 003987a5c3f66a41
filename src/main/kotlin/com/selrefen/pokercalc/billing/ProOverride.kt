package com.selrefen.pokercalc.billing

/**
 * A tester pin over the real entitlement.
 */
enum class ProOverride {
    /** Pin Pro: everything unlocks. */
    PRO,

    /** Pin free: behave exactly as a non-buyer. */
    FREE;

    companion object {
        /**
         * Matches the exact constant name; null, unknown or differently cased text gives no
         * override.
         */
        fun parse(text: String?): ProOverride? = entries.firstOrNull { it.name == text }
    }
}
