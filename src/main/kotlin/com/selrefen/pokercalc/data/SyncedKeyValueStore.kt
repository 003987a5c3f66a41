package com.selrefen.pokercalc.data

/**
 * [KeyValueStore] that reads and writes locally and mirrors [CloudSync] keys
 * to the cloud.
 */
class SyncedKeyValueStore(
    private val local: KeyValueStore,
    private val cloud: CloudStore,
) : KeyValueStore {

    init {
        // Reconcile every synced key once now; later changes arrive through
        // onExternalChange.
        CloudSync.KEYS.forEach { reconcile(it, firstPass = false) }
        // filter rather than any, so every changed key is reconciled before one announce.
        cloud.onExternalChange { keys, initial ->
            if (keys.filter { it in CloudSync.KEYS && reconcile(it, initial) }.isNotEmpty()) {
                CloudSync.announce()
            }
        }
    }

    override fun getString(key: String): String? = local.getString(key)

    override fun putString(key: String, value: String) {
        local.putString(key, value)
        // Mirror synced keys to the cloud unless the value is too large.
        if (key in CloudSync.KEYS && value.length <= CloudSync.MAX_VALUE_CHARS) cloud.putString(key, value)
    }

    /** Returns true when this key's local data was replaced, so the caller can
     *  announce the change. cloudMerged.$key records that a pass has run; while
     *  it is missing, resolution is done as a first pass. */
    private fun reconcile(key: String, firstPass: Boolean): Boolean {
        // reconcile in init passes firstPass = false, yet a key with no merged flag is still
        // resolved as a first pass.
        val mergedFlag = CloudSync.MERGED_PREFIX + key
        val r = CloudSync.resolve(
            key,
            local.getString(key),
            cloud.getString(key),
            firstPass || local.getString(mergedFlag) == null,
        )
        // The flag is written after resolve has read it, so only the first run for a key is a
        // first pass.
        local.putString(mergedFlag, "1")
        r.push?.let { if (it.length <= CloudSync.MAX_VALUE_CHARS) cloud.putString(key, it) }
        r.local?.let {
            local.putString(key, it)
            return true
        }
        return false
    }
}
