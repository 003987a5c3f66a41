package com.selrefen.pokercalc.billing

/**
 * One device on the owner's account, as the server lists it: its id, name, OS and when it was
 * added.
 */
data class LinkedDevice(
    val id: String,
    val name: String,
    val platform: String,
    val addedAt: Long,
)
