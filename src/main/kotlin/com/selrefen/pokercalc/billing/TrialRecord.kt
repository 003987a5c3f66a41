package com.selrefen.pokercalc.billing

/**
 * The 7-day Pro trial window, stored opaquely under [KEY].
 */
data class TrialRecord(
    /** Unix seconds the trial started. */
    val startedAt: Long,
    /** Unix seconds the trial expires. */
    val endsAt: Long,
    /** Whether the record is synced; encoded as `synced`, otherwise `local`. */
    val synced: Boolean,
) {
    /** Active at [now] while strictly before [endsAt]; exactly [endsAt] is over. */
    fun active(now: Long): Boolean = now < endsAt

    /** Whole days left at [now], rounded up; 0 once over. */
    fun daysLeft(now: Long): Int {
        if (now >= endsAt) return 0
        // Rounds up: 86_401 seconds left gives 2, and exactly 86_400 gives 1.
        val remaining = (endsAt - now + DAY - 1) / DAY
        return remaining.toInt()
    }

    /** Opaque settings payload; round-trips through [decode]. */
    fun encode(): String = "v1;$startedAt;$endsAt;${if (synced) "synced" else "local"}"

    companion object {
        const val KEY = "proTrial"
        const val DAY = 86_400L
        /**
         * 604_800 seconds.
         */
        const val SECONDS = 7 * DAY

        /** Starts a fresh local trial at [now]; window 7 days from start. */
        fun local(now: Long) = TrialRecord(now, now + SECONDS, synced = false)

        /** Parses [encode] output, or null for anything malformed/absent. */
        fun decode(text: String?): TrialRecord? {
            if (text == null) return null
            val p = text.split(';')
            // Extra or missing fields, such as a stray ';', give null.
            if (p.size != 4 || p[0] != "v1") return null
            val start = p[1].toLongOrNull() ?: return null
            val end = p[2].toLongOrNull() ?: return null
            // Any last field other than "synced" reads as local; start is not checked against end.
            return TrialRecord(start, end, synced = p[3] == "synced")
        }
    }
}
