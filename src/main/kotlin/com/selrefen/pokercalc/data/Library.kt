/*
 * Turns named ranges and saved spots into the line-based library text and back, and folds an
 * imported library into the current one. encode writes the header and then one escaped line per
 * item. decode checks the header, splits each line on tabs before unescaping, and keeps only items
 * whose payload parses. merge combines two decoded Content values.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.HandRange

/**
 * The library text format: a header line, then one item per line with
 * tab-separated fields, embedded tab/newline/backslash characters escaped as
 * `\t`, `\n` and `\\`. A line with the wrong field count, or whose range or
 * spot doesn't parse, is skipped.
 */
object Library {
    const val HEADER = "flopline-library-v1"

    /** Older header; still accepted on import but never written. */
    const val LEGACY_HEADER = "pokercalc-library-v1"

    fun encode(ranges: List<NamedRange>, spots: List<SavedSpot>): String = buildString {
        appendLine(HEADER)
        ranges.forEach { appendLine("range\t${escape(it.name)}\t${escape(it.notation)}") }
        spots.forEach { appendLine("spot\t${escape(it.name)}\t${escape(it.snapshot)}") }
    }

    /** The ranges and spots of a library. */
    data class Content(val ranges: List<NamedRange>, val spots: List<SavedSpot>)

    /** The valid items of [text], or null when it doesn't start with a library header. */
    fun decode(text: String): Content? {
        val lines = text.trim().lines()
        /**
         * Only the first line is matched against a header; blank or unknown lines after it are
         * dropped by the field-count and kind checks.
         */
        if (lines.firstOrNull()?.trim() !in setOf(HEADER, LEGACY_HEADER)) return null
        val ranges = mutableListOf<NamedRange>()
        val spots = mutableListOf<SavedSpot>()
        lines.drop(1).forEach { raw ->
            val parts = raw.split('\t')
            // Lines are split before unescaping, so an escaped tab inside a name or payload never
            // adds a field.
            if (parts.size != 3) return@forEach
            val name = unescape(parts[1])
            val payload = unescape(parts[2])
            when (parts[0]) {
                "range" -> if (runCatching { HandRange.parse(payload) }.isSuccess)
                    // Only the name is cleaned; the notation is stored exactly as it parsed.
                    ranges.add(NamedRange(RangePresets.clean(name), payload))
                "spot" -> SavedSpot(name, payload).takeIf { it.state != null }?.let { spots.add(it) }
            }
        }
        return Content(ranges, spots)
    }

    /**
     * Folds imported items into the current lists: imported ranges replace
     * current ones of the same name, and imported spots not already present
     * come before the current spots.
     */
    fun merge(current: Content, imported: Content): Content {
        val mergedRanges = current.ranges.filterNot { r -> imported.ranges.any { it.name == r.name } } + imported.ranges
        // Duplicates are found by SavedSpot equality, so an imported spot equal to a current one
        // is dropped and the current one keeps its place.
        val mergedSpots = imported.spots.filterNot { current.spots.contains(it) } + current.spots
        return Content(mergedRanges, mergedSpots)
    }

    /**
     * Backslashes are doubled first, so the backslashes added for newline and tab are not doubled
     * again.
     */
    private fun escape(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\n", "\\n")
        .replace("\t", "\\t")

    private fun unescape(s: String): String = buildString {
        var i = 0
        while (i < s.length) {
            // A lone trailing backslash is copied as is, and an unknown escape such as backslash-x
            // yields just x.
            if (s[i] == '\\' && i + 1 < s.length) {
                append(when (s[i + 1]) {
                    'n' -> '\n'
                    't' -> '\t'
                    else -> s[i + 1]
                })
                i += 2
            } else {
                append(s[i]); i++
            }
        }
    }
}
