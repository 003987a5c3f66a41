/*
 * Reconciles each synced key's local and cloud strings and signals when cloud values may have
 * changed. resolve picks one of four outcomes from the two strings and the first-contact flag, and
 * calls merge only on a first contact where both sides are non-empty and differ. merge decodes
 * each side with the key's own codec and re-encodes the union. changes is one process-wide flow,
 * fed only by announce.
 */
package com.selrefen.pokercalc.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Keeps saved spots and user ranges in step with a platform [CloudStore].
 *
 * On first contact a non-empty local value is merged with the cloud value
 * (the union of both sides); after that the cloud value replaces the local one.
 */
object CloudSync {
    /** The keys synced through the cloud. */
    val KEYS = setOf("savedSpots", "userRanges")

    /** The most characters a single synced value may carry. */
    const val MAX_VALUE_CHARS = 400_000

    const val MERGED_PREFIX = "cloudMerged."

    data class Resolution(
        /** Assign locally, or null to keep the current local value. */
        val local: String?,
        /** Write to the cloud, or null to leave the cloud value as it is. */
        val push: String?,
    )

    fun resolve(
        key: String,
        local: String?,
        cloud: String?,
        /** Whether this is the first contact with the cloud value for [key]; only then are both sides merged. */
        firstContact: Boolean,
    ): Resolution {
        val l = local.orEmpty()
        return when {
            // With no cloud value, a non-empty local value is pushed only after first contact; for
            // example, local "x" with firstContact true gives Resolution(null, null).
            cloud == null -> Resolution(local = null, push = l.takeIf { it.isNotEmpty() && !firstContact })
            cloud == l -> Resolution(null, null)
            // After first contact the cloud value wins outright, and an empty local side just
            // adopts it.
            !firstContact || l.isEmpty() -> Resolution(local = cloud, push = null)
            else -> {
                val merged = merge(key, l, cloud)
                // Each side is assigned only when the merge changed it, so a cloud that already
                // holds every local entry gets no push.
                Resolution(local = merged.takeIf { it != l }, push = merged.takeIf { it != cloud })
            }
        }
    }

    /**
     * The union of both sides: cloud entries first, then local entries the cloud
     * doesn't already hold. A local user range loses out when the cloud holds one
     * of the same name. Unknown keys take the cloud value.
     */
    fun merge(key: String, local: String, cloud: String): String = when (key) {
        "savedSpots" -> {
            val fromCloud = SavedSpots.decode(cloud)
            val keep = SavedSpots.decode(local).filterNot(fromCloud::contains)
            SavedSpots.encode(fromCloud + keep)
        }
        "userRanges" -> {
            val fromCloud = RangePresets.decodeUser(cloud)
            val keep = RangePresets.decodeUser(local).filterNot { loc -> fromCloud.any { it.name == loc.name } }
            RangePresets.encodeUser(fromCloud + keep)
        }
        else -> cloud
    }

    /**
     * With one extra buffer slot, tryEmit never suspends; a signal is dropped when the slot is
     * full.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when a synced cloud value may have changed, so callers can adopt it. */
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    internal fun announce() {
        _changes.tryEmit(Unit)
    }
}
