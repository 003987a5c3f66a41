package com.selrefen.pokercalc.data

/**
 * Хранилище в оперативной памяти: данные живут, пока жив процесс.
 */
class InMemoryStore : KeyValueStore {
    private val map = HashMap<String, String>()

    /**
     * Returns null for a key that was never put.
     */
    override fun getString(key: String): String? = map[key]

    override fun putString(key: String, value: String) {
        map[key] = value
    }
}
