/*
 * Holds purchase state: owned means unlocked with no trial end time, and allows grants any feature
 * whenever unlocked.
 */
package com.selrefen.pokercalc.billing

data class Entitlement(
    val unlocked: Boolean = false,
    val pending: Boolean = false,
    val trialEndsAt: Long? = null,
    val trialUsed: Boolean = false,
) {
    val owned: Boolean get() = unlocked && trialEndsAt == null

    fun allows(feature: ProFeature): Boolean = unlocked
}
