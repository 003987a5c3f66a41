package com.selrefen.pokercalc.data

/**
 * Минимальное хранилище ключ-значение для строк. Платформа подставляет
 * свою реализацию, так что общий код не зависит от платформенных API.
 */
interface KeyValueStore {
    /**
     * Null means no value is stored for this key.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
