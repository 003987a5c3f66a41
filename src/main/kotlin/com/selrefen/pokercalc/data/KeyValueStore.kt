/*
 * Strings are read and written by key, and a null read means no value.
 */
package com.selrefen.pokercalc.data

/** Synchronous on-device key value storage. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
