package com.selrefen.pokercalc.ui.board

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.selrefen.pokercalc.engine.BoardAnalysis
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.Strength
import com.selrefen.pokercalc.ui.range.RangeTags
import com.selrefen.pokercalc.ui.range.Subrange
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * Holds the Board filtering state: which board categories are painted in which colour, and the "keep only
 * these combos" action. Inverting the selection paints what's LEFT — every made-hand combo the ticked
 * categories don't cover.
 */
@Stable
class BoardFilter {
    /** Category → colour of its combos (0 = untagged, 1 … 3 = the matching [Subrange] tag). */
    val picked = mutableStateMapOf<BoardCategory, Int>()

    /** The colour a tick paints with — ticking a row of another colour retags it and keeps it ticked. */
    var paint by mutableIntStateOf(0)

    /** Colours ordered from most → least important; earlier colours win a combo claimed by several ticks. */
    val order = mutableStateListOf(0, 1, 2, 3)

    /** Per-colour strength 100 (keep the full weight) … 1; below 100 scales the kept weight of that colour's combos. */
    val weights = mutableStateListOf(100, 100, 100, 100)

    /** Which made-hand rows are expanded. */
    val expanded = mutableStateMapOf<MadeHand, Boolean>()

    /** Whether tagging paints what's LEFT — every made-hand combo the ticked categories don't cover. */
    var inverted by mutableStateOf(false)
        private set

    /** The colour inversion paints with — captured from `paint` when it's switched on. */
    var invertColour by mutableIntStateOf(0)
        private set

    /** The row being scanned (transient). */
    var hovered by mutableStateOf<BoardCategory?>(null)

    /** Ticks a category box: toggles it, and repaints an already-present tick to the current colour. */
    fun toggle(category: BoardCategory) {
        val current = picked[category]
        when (current) {
            null -> picked[category] = paint
            // Ticking a box that already has the current colour unticks it.
            paint -> picked.remove(category)
            else -> picked[category] = paint  // wrong colour → retag instead of untick
        }
    }

    /** Flips the Invert button: captures the paint colour when turned on. */
    fun toggleInvert() {
        // Only captured when switching on; switching off leaves the last captured colour in place.
        if (!inverted) invertColour = paint
        inverted = !inverted
    }

    /** Lets [colour] win overlapping ticks from now on (moves it to the top of the priority order). */
    fun raise(colour: Int) {
        // Removing first keeps each colour in [order] only once.
        order.remove(colour)
        order.add(0, colour)
    }

    /** Clears every tick, the scanned row, the inversion and the strength sliders. */
    fun clear() {
        picked.clear()
        hovered = null
        // The paint colour, the priority order and the expanded rows are kept.
        inverted = false
        (0 until weights.size).forEach { weights[it] = 100 }
    }

    /** How strongly [colour] wins overlapping ticks (position in [order]; lower = more important). */
    private fun priority(colour: Int) = order.indexOf(colour)

    /** combo-index → colour for every ticked category (the higher-priority colour wins a shared combo). */
    private fun ticked(b: BoardBreakdown): Map<Int, Int> {
        val m = mutableMapOf<Int, Int>()
        b.categories().forEach { cat ->
            picked[cat]?.let { tag ->
                b.stat(cat)?.combos?.forEach { idx ->
                    val prev = m[idx]
                    // A lower index in [order] wins. On a tie (same colour), the first category
                    // seen keeps the combo.
                    if (prev == null || priority(tag) < priority(prev)) m[idx] = tag
                }
            }
        }
        return m
    }

    /** combo-index → colour actually painted: the ticked map, or its inverse when [inverted]. */
    fun comboColours(b: BoardBreakdown): Map<Int, Int> {
        val ticked = ticked(b)
        if (!inverted) return ticked
        val m = mutableMapOf<Int, Int>()
        // Only combos that appear in some made-hand row can be painted by inversion. Combos in no
        // row stay unpainted.
        b.made.values.forEach { st ->            // every made-hand combo the ticks DON'T cover gets the colour
            st.combos.forEach { idx -> if (idx !in ticked) m[idx] = invertColour }
        }
        return m
    }

    /**
     * Combos claimed by ticks of two or more colours — `(count, colours involved by priority)`. Always
     * empty while inverting, since that complement is exclusive by construction.
     */
    fun overlaps(b: BoardBreakdown): Pair<Int, List<Int>> {
        if (inverted) return 0 to emptyList()
        val owners = HashMap<Int, MutableSet<Int>>()
        b.categories().forEach { cat ->
            val tag = picked[cat] ?: return@forEach
            b.stat(cat)?.combos?.forEach { owners.getOrPut(it) { HashSet() } += tag }
        }
        val multi = owners.values.filter { it.size > 1 }
        // The count is the number of shared combos. The colours are listed once each, most
        // important first.
        return multi.size to multi.flatten().distinct().sortedBy { priority(it) }
    }

    /** How much of a combo's range weight survives [colour]'s strength slider (at least 1). */
    fun keptWeight(range: com.selrefen.pokercalc.engine.HandRange, combo: Int, colour: Int): Int {
        val share = weights[colour]
        val w = range.weight(combo)
        // Integer division rounds down, so a small weight can drop to 0; it is raised to 1 so the
        // combo stays in the range. For example, weight 3 at strength 20 gives 60 / 100 = 0, kept
        // as 1.
        return if (share >= 100) w else (w * share / 100).coerceAtLeast(1)
    }

    /**
     * combo-index → colour shown on the range: the painted combos plus the scanned row's combos in the
     * paint colour (not while inverting); null when nothing is lit.
     */
    fun lit(b: BoardBreakdown?): Map<Int, Int>? {
        if (b == null) return null
        val base = comboColours(b)
        // Hovering is ignored while inverting, so the inverted result is shown unchanged.
        val scanned = hovered?.takeIf { !inverted }?.let { b.stat(it) }
        // Returning null instead of an empty map signals that nothing is lit.
        if (base.isEmpty() && scanned == null) return null
        if (scanned == null) return base
        // The scanned row never overrides a painted colour; it only lights combos that are still
        // unpainted.
        val overlay = scanned.combos.filter { it !in base }.associateWith { paint }
        return base + overlay
    }

    /**
     * Narrows [range] to the painted combos via [BoardAnalysis.keepRange], strength-scales each kept combo
     * by the slider of its colour and retags the result.
     */
    fun keep(
        range: com.selrefen.pokercalc.engine.HandRange,
        tags: RangeTags,
        b: BoardBreakdown,
        board: List<com.selrefen.pokercalc.engine.Card>,
        deadMask: Long,
    ): Pair<com.selrefen.pokercalc.engine.HandRange, RangeTags> {
        val colours = comboColours(b)
        var kept = BoardAnalysis.keepRange(range, colours.keys, board, deadMask)
        // Each hand class takes the colour most of its painted combos carry.
        val classColour = colours.entries.groupBy { HandClass.of(it.key) }
            .mapValues { (_, entries) -> entries.groupingBy { it.value }.eachCount().maxByOrNull { it.value }!!.key }
        // Scale only when some slider is below full strength.
        if (weights.any { it < 100 }) {
            val before = kept
            // Combos with no colour by either route keep their full weight.
            kept = com.selrefen.pokercalc.engine.HandRange.ofWeights(
                before.combos.associateWith { c ->
                    keepColourOf(colours, classColour, c)?.let { keptWeight(before, c, it) } ?: before.weight(c)
                })
        }
        // Also taken when nothing is painted, since none() on an empty collection is true.
        if (colours.values.none { it > 0 }) return kept to tags   // only untagged colours: tags stay as they are
        var newTags = tags
        // Kept combos of a class that the board didn't colour take their class's majority tag.
        for ((hc, colour) in classColour) {
            // Colour c maps to Subrange.entries[c - 1]; colour 0 means no tag.
            val tag = if (colour == 0) null else Subrange.entries[colour - 1]
            // Painted combos are left out here so their own colour is applied in the next loop
            // rather than the class majority.
            val slim = hc.combos().filter { kept.contains(it) && it !in colours }
            newTags = newTags.withCombos(slim, tag)
        }
        // Painted combos take their colour's tag; colour 0 clears it.
        for (c in 0 until FILTER_COLOURS) {
            val cols = colours.filterValues { it == c }.keys
            newTags = newTags.withCombos(cols, if (c == 0) null else Subrange.entries[c - 1])
        }
        return kept to newTags
    }

    /**
     * A combo's own painted colour comes first. Unpainted combos fall back to their hand class's
     * majority colour, or null when the class has none.
     */
    private fun keepColourOf(colours: Map<Int, Int>, classColour: Map<com.selrefen.pokercalc.engine.HandClass, Int>, combo: Int): Int? =
        colours[combo]
            ?: classColour[com.selrefen.pokercalc.engine.HandClass.of(combo)]
}

const val FILTER_COLOURS = 4
val FILTER_WEIGHTS = listOf(100, 75, 50, 25, 10)

fun BoardBreakdown.stat(category: BoardCategory): CategoryStat? = when (category) {
    is BoardCategory.Made -> made[category.hand]
    is BoardCategory.Draw -> draws[category.draw]
    is BoardCategory.Sub -> strengths[category.strength]
    is BoardCategory.Custom -> custom[category.category]
}

/** Strengths that are actually present for [made], in the order to display. */
fun BoardBreakdown.strengthsOf(made: MadeHand): List<Strength> =
    Strength.entries.filter { it.madeHand == made && strengths.containsKey(it) }

/** Categories present in this breakdown, in display order: custom categories first, then
 *  each made hand followed by its strengths, then draws. */
fun BoardBreakdown.categories(): List<BoardCategory> {
    val customs = custom.keys.map { BoardCategory.Custom(it) }
    // A Sub is emitted only right after its own made hand, so a strength whose made hand is absent
    // from the breakdown never appears.
    val mades = made.keys.flatMap { made ->
        listOf(BoardCategory.Made(made)) + strengthsOf(made).map { BoardCategory.Sub(it) }
    }
    val draws = draws.keys.map { BoardCategory.Draw(it) }
    return customs + mades + draws
}

/** The filter at [index]: the accent for the first, a sub-range colour after that. */
@Composable
fun filterColor(index: Int): Color {
    val colors = PokerTheme.colors
    // Index 0 is the accent and index n reads subranges[n - 1], so index 3 uses subranges[2]. The
    // palette must hold at least index sub-range colours, or this throws.
    return if (index == 0) colors.accent else colors.subranges[index - 1]
}
