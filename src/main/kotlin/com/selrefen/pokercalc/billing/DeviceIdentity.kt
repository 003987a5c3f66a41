package com.selrefen.pokercalc.billing

/**
 * Identifies one installation of the app: its id, a name to show for it, and its OS.
 */
data class DeviceIdentity(
    val id: String,
    val name: String,
    val platform: String,
)
