package com.selrefen.pokercalc.data

/**
 * The cloud key value store that synced values are written through.
 * One implementation per platform.
 */
interface CloudStore {
    /**
     * Registers a [listener] called when the store reports a change made elsewhere,
     * with the changed keys and a flag passed along by the store.
     */
    fun onExternalChange(listener: (changedKeys: Set<String>, reset: Boolean) -> Unit)

    /** The current cloud value for [key], or null when there is none. */
    fun getString(key: String): String?

    /** Writes [value] for [key] to the cloud. */
    fun putString(key: String, value: String)
}
