package com.selrefen.pokercalc.billing

/**
 * The app's cached entitlement state.
 */
data class Entitlement(
    /** Pro is unlocked. */
    val unlocked: Boolean = false,
    /** A purchase is in flight and its outcome is unknown. */
    val pending: Boolean = false,
) {
    /**
     * Whether [feature] is open under this state.
     *
     * The parameter is unused: every Pro feature unlocks together with
     * [unlocked].
     */
    @Suppress("UNUSED_PARAMETER")
    fun allows(feature: ProFeature): Boolean = unlocked
}
