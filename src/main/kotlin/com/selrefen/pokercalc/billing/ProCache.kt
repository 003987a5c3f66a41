package com.selrefen.pokercalc.billing

/** Persisted entitlement cache. [pending] records an in-flight purchase. */
data class ProCache(val owned: Boolean = false, val pending: Boolean = false) {

    /**
     * Writes a version tag then flags, e.g. owned only gives "v1;owned", neither flag gives "v1".
     */
    fun encode(): String = buildList {
        add("v1")
        if (owned) add("owned")
        if (pending) add("pending")
    }.joinToString(";")

    companion object {
        /** Unknown / malformed data decodes as free — failing toward the locks. */
        fun decode(text: String?): ProCache {
            if (text == null) return ProCache()
            val parts = text.split(';')
            // A missing or different version tag decodes as free rather than guessing at its
            // layout.
            if (parts.firstOrNull() != "v1") return ProCache()
            return ProCache(
                owned = "owned" in parts,
                pending = "pending" in parts
            )
        }
    }
}
