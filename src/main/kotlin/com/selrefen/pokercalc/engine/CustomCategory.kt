package com.selrefen.pokercalc.engine

/**
 * The analyst's own category: a made-hand set and/or a draw set.
 * A combo matches when its made hand is in `made` (if `made` is
 * non-empty) and it carries any of the `draws` flags (if non-empty).
 */
data class CustomCategory(
    val name: String,
    val made: Set<MadeHand>,
    val draws: Set<DrawType>,
) {
    val isEmpty: Boolean get() = made.isEmpty() && draws.isEmpty()

    /** Match a combo from its already-computed features. */
    fun matches(features: HandFeatures): Boolean {
        if (made.isNotEmpty() && features.made !in made) return false
        if (draws.isNotEmpty() && draws.none { it in features.draws }) return false
        return true
    }

    /** Match from a made hand and draw flags encoded as bits by draw ordinal. */
    fun matches(madeHand: MadeHand, drawBits: Int): Boolean {
        if (made.isNotEmpty() && madeHand !in made) return false
        // Bit layout must match the one built in withCustom: bit n is the DrawType with ordinal n,
        // which assumes fewer than 32 draw types.
        if (draws.isNotEmpty() && draws.none { d -> drawBits and (1 shl d.ordinal) != 0 }) return false
        return true
    }

    companion object {
        /** Storage format: one category per line,
         *  `name \t madeNames(csv) \t drawNames(csv)`; unknown names are
         *  dropped on decode. */
        fun encode(list: List<CustomCategory>): String =
            list.joinToString("\n") { c ->
                listOf(
                    c.name.replace('\t', ' ').replace('\n', ' '),
                    c.made.joinToString(",") { it.name },
                    c.draws.joinToString(",") { it.name },
                ).joinToString("\t")
            }

        fun decode(text: String?): List<CustomCategory> =
            (text ?: "").lines().filter { it.isNotBlank() }.mapNotNull { line ->
                val parts = line.split('\t')
                val made = (parts.getOrNull(1) ?: "").split(',')
                    .mapNotNull { n -> MadeHand.entries.firstOrNull { it.name == n } }.toSet()
                val draws = (parts.getOrNull(2) ?: "").split(',')
                    .mapNotNull { n -> DrawType.entries.firstOrNull { it.name == n } }.toSet()
                // A line without tabs becomes the name; a category whose names all fail to resolve
                // is empty and dropped.
                CustomCategory(parts[0], made, draws)
                    .takeUnless { it.isEmpty }
            }
    }
}

/** Materialize the selected custom categories against the range and the
 *  already-built board maps. */
fun BoardBreakdown.withCustom(
    categories: List<CustomCategory>,
    range: HandRange,
): BoardBreakdown {
    // Clears any stale custom map instead of keeping it.
    if (categories.isEmpty()) return if (custom.isEmpty()) this else copy(custom = emptyMap())
    val madeOf = HashMap<Int, MadeHand>()
    // A combo listed under several made hands keeps the last one iterated.
    made.forEach { (h, stat) -> stat.combos.forEach { madeOf[it] = h } }
    val drawBits = HashMap<Int, Int>()
    draws.forEach { (d, stat) ->
        stat.combos.forEach { c -> drawBits[c] = (drawBits[c] ?: 0) or (1 shl d.ordinal) }
    }
    val out = LinkedHashMap<CustomCategory, CategoryStat>()
    // Duplicate categories collapse to one entry, kept in first-seen order.
    for (c in categories.distinct()) {
        // Only combos that sit in some made-hand bucket are candidates, so a combo with draw flags
        // but no made hand never matches; results are sorted ascending.
        val combos = madeOf.entries.filter { (combo, h) ->
            c.matches(h, drawBits[combo] ?: 0)
        }.map { it.key }.sorted()
        out[c] = CategoryStat(
            combos.toIntArray(),
            combos.sumOf { range.weight(it) } / 100.0,
        )
    }
    return copy(custom = out)
}
