/*
 * Keeps values in a plain HashMap for the object's lifetime; a later put overwrites.
 */
package com.selrefen.pokercalc.data

/** Map backed store. */
class InMemoryStore : KeyValueStore {
    private val map = HashMap<String, String>()
    override fun getString(key: String): String? = map[key]
    override fun putString(key: String, value: String) {
        map[key] = value
    }
}
