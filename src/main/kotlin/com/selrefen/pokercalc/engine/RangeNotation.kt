package com.selrefen.pokercalc.engine

import kotlin.math.round

/**
 * Parses and formats range shorthand such as `AA, KK, AKs`, so a range can be typed and shared
 * as one compact line.
 *
 * Tokens, separated by commas, spaces, tabs, newlines or semicolons:
 *  * `random` / `any`: the whole range (all 1326 combos).
 *  * `15%`: the top fraction of all hands by preflop strength.
 *  * `AA`, `AKs`, `AKo`, `AK`: a hand class (suited + offsuit if no suffix).
 *  * `AA+`, `KQs+`: a class and everything above it (pairs up to AA, or kickers up to the top card).
 *  * `JJ-99`, `AKs-AQs`: an inclusive span sharing the top card.
 *  * `AhKd`, `Kh2h`: a single concrete combo; both suits required. `10h` is accepted for `Th`.
 *
 * Weights: any token may carry a per-hand frequency in `0..100` percent (default 100), written
 * as `hand:w`, `w:hand` or `hand@w`; a value of at most 1 is read as a fraction. A group
 * `[w]hands[/w]` gives every hand inside it the weight `w`. [parse] returns a weighted
 * [HandRange]: overlapping tokens keep the LAST weight given, and weights are rounded to the
 * nearest whole percent (any positive weight keeps at least 1%). Whitespace around a `-` is
 * folded away, so `JJ - 99` reads as `JJ-99`.
 *
 * [format] renders any range back as a compact comma list: full unweighted ranges print as
 * "random", weighted ranges as tokens with a `:weight` suffix, grouped by descending weight.
 */
object RangeNotation {

    /**
     * Parses [text]. Unrecognized tokens throw [RangeParseException]; any other
     * [IllegalArgumentException] raised while reading a token is rethrown as one.
     */
    fun parse(text: String): HandRange {
        // A weight group `[w]body[/w]` appends ":w" to each body token, so groups reuse the
        // per-token weight handling below. Whitespace around dashes is folded first so a spaced
        // span stays a single token.
        val cleaned = SPACED_DASH.replace(text, "-")
        // The closing `[/w]` value is not compared with the opening one; only the opening weight
        // is applied.
        val expanded = WEIGHT_GROUP.replace(cleaned) { m ->
            val weight = m.groupValues[1]
            m.groupValues[2].split(',', ' ', '\n', '\t', ';')
                .filter { it.isNotBlank() }
                .joinToString(",") { "${it.trim()}:$weight" }
        }
        // Combo index → percent weight. Later tokens overwrite earlier entries, which gives the
        // last-weight-wins rule.
        val weights = HashMap<Int, Int>(Combos.COUNT)
        expanded.split(',', ' ', '\n', '\t', ';').forEach { rawToken ->
            val token = rawToken.trim()
            if (token.isEmpty()) return@forEach
            try {
                val (body, weight) = splitWeight(token)
                // Collected per token first, so every combo of one token gets the same weight.
                val combos = HashSet<Int>(Combos.COUNT)
                parseToken(body, token, combos)
                combos.forEach { weights[it] = weight }
            } catch (e: RangeParseException) {
                // RangeParseException is itself an IllegalArgumentException, so this catch must
                // come first or it would be rewrapped with a generic message.
                throw e
            } catch (e: IllegalArgumentException) {
                // Errors from card or rank parsing surface here and are tagged with the offending
                // token.
                throw RangeParseException(token, e.message ?: "Bad token '$token'")
            }
        }
        return HandRange.ofWeights(weights)
    }

    /**
     * Splits a token into its hand part and a weight in `0..100` percent. `hand@w` is read
     * directly; `hand:w` / `w:hand` pick the weight by which side after the colon parses as a
     * number. Tokens without weight syntax default to 100%.
     */
    private fun splitWeight(token: String): Pair<String, Int> {
        val (hand, weightText) = when {
            // `@` is checked before `:`, so a token holding both splits at the `@`.
            token.indexOf('@') >= 0 ->
                token.substring(0, token.indexOf('@')) to token.substring(token.indexOf('@') + 1)
            token.indexOf(':') >= 0 -> {
                val colon = token.indexOf(':')
                when {
                    // The side after the colon decides the order: `AKs:50` gives hand `AKs`,
                    // weight 50, while `0.5:AKs` fails that test and gives hand `AKs`, weight 0.5.
                    token.substring(colon + 1).toDoubleOrNull() != null ->
                        token.substring(0, colon) to token.substring(colon + 1)
                    else -> token.substring(colon + 1) to token.substring(0, colon)
                }
            }
            else -> return token to 100
        }
        // The weight must be a number within 0..100.
        val weight = weightText.toDoubleOrNull()?.takeIf { !it.isNaN() && it in 0.0..100.0 }
            ?: throw RangeParseException(token, "Bad weight in '$token'")
        // At most 1 is a fraction, so `0.75` → 75 and `1` → 100, not 1%.
        val percent = if (weight <= 1.0) weight * 100 else weight
        // kotlin.math.round sends ties to the even integer; 0.4 rounds to 0 and is raised to 1
        // below.
        val rounded = round(percent).toInt().coerceIn(0, 100)
        // Listing a hand never drops it: a positive weight rounds to at least 1.
        return hand to if (weight > 0.0 && rounded == 0) 1 else rounded
    }

    // Matches a weight group around its body: [75] J9s, T8s [/75] .
    private val WEIGHT_GROUP = Regex("""\[(\d+(?:\.\d+)?)\](.*?)\[/\d+(?:\.\d+)?\]""", RegexOption.DOT_MATCHES_ALL)

    /** Folds whitespace around a dash, e.g. `JJ - 99` → `JJ-99`, so a span stays one token. */
    private val SPACED_DASH = Regex("""\s*-\s*""")

    private fun parseToken(t0: String, whole: String, out: MutableSet<Int>) {
        // The lowercased form is used only for the keywords; other checks use the original text.
        val t = t0.lowercase()
        when {
            t == "random" || t == "any" -> out.addAll(HandRange.ALL.combos.asIterable())
            t0.endsWith("%") -> {
                val p = t0.dropLast(1).toDoubleOrNull()
                    ?: throw RangeParseException(whole, "Bad percentage '$whole'")
                if (p.isNaN() || p < 0 || p > 100) {
                    throw RangeParseException(whole, "Percentage out of range '$whole'")
                }
                out.addAll(HandRange.topPercent(p).combos.asIterable())
            }
            // Exact combo such as AhKd; `10` is accepted for a ten.
            else -> {
                // Applies to the whole token, so `10h9h` becomes `Th9h`.
                val cell = t0.replace("10", "T")
                // Four characters with suits at positions 1 and 3 form a concrete combo. This is
                // tested before spans and classes.
                if (cell.length == 4 && cell[1].lowercaseChar() in "cdhs" && cell[3].lowercaseChar() in "cdhs") {
                    out.add(Combos.index(Card.parse(cell.substring(0, 2)), Card.parse(cell.substring(2, 4))))
                } else if ('-' in cell) {
                    val (a, b) = cell.split('-').let {
                        // A token such as `AA-KK-QQ` has three parts and is rejected.
                        if (it.size != 2) throw RangeParseException(whole, "Bad span '$whole'")
                        it[0] to it[1]
                    }
                    parseSpan(whole, a, b, out)
                } else {
                    val plus = cell.endsWith("+")
                    val core = if (plus) cell.dropLast(1) else cell
                    val classes = expandClasses(whole, core)
                    if (!plus) {
                        classes.forEach { out.addAll(it.combos().asIterable()) }
                    } else {
                        classes.forEach { hc ->
                            if (hc.isPair) {
                                // Pairs climb to rank 12 (aces): `99+` covers 99 through AA.
                                for (top in hc.highRank..12) out.addAll(HandClass(top, top, false).combos().asIterable())
                            } else {
                                // The top card stays fixed and the kicker climbs to just below it:
                                // `KTs+` gives KTs, KJs, KQs.
                                for (bot in hc.lowRank until hc.highRank) {
                                    out.addAll(HandClass(hc.highRank, bot, hc.suited).combos().asIterable())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A hand-class literal (`AA`, `AKs`, `AKo`, `AK`) → its class(es): a pair, a suited class,
     * or — with no suffix — both suited and offsuit.
     */
    private fun expandClasses(whole: String, body: String): List<HandClass> {
        if (body.length !in 2..3) throw RangeParseException(whole, "Bad hand '$whole'")
        val r1 = Card.parseRank(body[0])
        val r2 = Card.parseRank(body[1])
        if (r1 == r2) {
            if (body.length == 3) throw RangeParseException(whole, "Pairs cannot be suited/offsuit: '$whole'")
            return listOf(HandClass(r1, r1, false))
        }
        // Rank order is normalized, so `KA` reads as `AK`.
        val hi = maxOf(r1, r2); val lo = minOf(r1, r2)
        return when (body.getOrNull(2)?.lowercaseChar()) {
            's' -> listOf(HandClass(hi, lo, true))
            'o' -> listOf(HandClass(hi, lo, false))
            // Suited comes before offsuit. parseSpan depends on this order to pair span ends by
            // index.
            null -> listOf(HandClass(hi, lo, true), HandClass(hi, lo, false))
            else -> throw RangeParseException(whole, "Bad suffix in '$whole'")
        }
    }

    /** `JJ-99`, `AKs-AQs`: inclusive span; both ends must share a type and top card. */
    private fun parseSpan(whole: String, a: String, b: String, out: MutableSet<Int>) {
        val starts = expandClasses(whole, a)
        val ends = expandClasses(whole, b)
        // `AK-AQs` yields 2 classes against 1 and is rejected.
        if (starts.size != ends.size) throw RangeParseException(whole, "Mismatched span '$whole'")
        for (i in starts.indices) {
            val x = starts[i]; val y = ends[i]
            if (x.isPair && y.isPair) {
                // The ends may come in either order: `99-JJ` equals `JJ-99`.
                for (r in minOf(x.highRank, y.highRank)..maxOf(x.highRank, y.highRank)) {
                    out.addAll(HandClass(r, r, false).combos().asIterable())
                }
            } else if (x.isPair || y.isPair || x.highRank != y.highRank || x.suited != y.suited) {
                throw RangeParseException(whole, "Span ends must share the top card: '$whole'")
            } else {
                for (k in minOf(x.lowRank, y.lowRank)..maxOf(x.lowRank, y.lowRank)) {
                    out.addAll(HandClass(x.highRank, k, x.suited).combos().asIterable())
                }
            }
        }
    }

    // --- Formatting ---------------------------------------------------------------------------

    /**
     * Renders [range] as a range-shorthand string: comma-separated tokens, grouped by descending
     * weight. Blank for an empty range, `random` for a full unweighted one.
     */
    fun format(range: HandRange): String {
        if (range.isEmpty) return ""
        // 1326 is the total number of two-card combos.
        if (range.size == Combos.COUNT && !range.isWeighted) return "random"
        val byWeight = LinkedHashMap<Int, MutableList<Int>>()
        range.combos.forEach { byWeight.getOrPut(range.weight(it)) { mutableListOf() }.add(it) }
        // Each weight band is compressed on its own, highest weight first.
        return byWeight.keys.sortedDescending().joinToString(", ") { w ->
            val members = BooleanArray(Combos.COUNT).also { arr -> byWeight.getValue(w).forEach { arr[it] = true } }
            // A weight is written as a fraction of one, and parse reads values up to 1 back as
            // fractions. 100 carries no suffix.
            val suffix = if (w == 100) "" else ":${formatWeight(w)}"
            compress(members).joinToString(", ") { "$it$suffix" }
        }
    }

    /** Percent weight as a fraction of one: 75 → "0.75", 50 → "0.5", 100 → "1". */
    private fun formatWeight(w: Int): String {
        val whole = w / 100
        // The remainder is padded before trimming: 5 → "05" → "0.05", and 50 → "50" → "5" → "0.5".
        val frac = (w % 100).toString().padStart(2, '0').trimEnd('0')
        return if (frac.isEmpty()) "$whole" else "$whole.$frac"
    }

    /**
     * Compresses a 1326-combo membership set into range tokens: `AA+` / `JJ-99` groups for
     * full pair runs, `AJs+` / `KQs-KTs` for full suited or offsuit runs, and concrete combos for
     * partial hands.
     */
    private fun compress(members: BooleanArray): List<String> {
        val out = mutableListOf<String>()
        val covered = HashSet<Int>(Combos.COUNT)

        // Pairs (high → low): runs of full pairs.
        val paired = (12 downTo 0).filter { full(members, HandClass(it, it, false)) }
        for (run in runs(paired)) {
            val hi = run.first(); val lo = run.last()
            out += when {
                // This branch is checked before the size-1 case, so a lone AA still prints as
                // `AA`.
                hi == 12 && run.size > 1 -> "${rankChar(lo)}${rankChar(lo)}+"
                run.size == 1 -> "${rankChar(hi)}${rankChar(hi)}"
                else -> "${rankChar(hi)}${rankChar(hi)}-${rankChar(lo)}${rankChar(lo)}"
            }
            run.forEach { covered.addAll(HandClass(it, it, false).combos().asIterable()) }
        }

        // Suited and offsuit runs print as separate tokens; a bare `AK` is never emitted.
        for (suited in listOf(true, false)) {
            val tag = if (suited) "s" else "o"
            // Rank 0 cannot be the top card of a non-pair, so the loop stops at 1.
            for (hi in 12 downTo 1) {
                val kickers = (hi - 1 downTo 0).filter { full(members, HandClass(hi, it, suited)) }
                for (run in runs(kickers)) {
                    val top = run.first(); val bot = run.last()
                    out += when {
                        run.size == 1 -> "${rankChar(hi)}${rankChar(top)}$tag"
                        // A run starting just below the top card becomes a plus token: AKs, AQs,
                        // AJs → `AJs+`.
                        top == hi - 1 -> "${rankChar(hi)}${rankChar(bot)}$tag+"
                        else -> "${rankChar(hi)}${rankChar(top)}$tag-${rankChar(hi)}${rankChar(bot)}$tag"
                    }
                    run.forEach { covered.addAll(HandClass(hi, it, suited).combos().asIterable()) }
                }
            }
        }

        // Leftovers (partial hands): concrete combos, e.g. AhKd.
        for (c in members.indices) if (members[c] && c !in covered) out += Combos.format(c)
        return out
    }

    /**
     * Rank 0 is a deuce and rank 12 is an ace.
     */
    private fun rankChar(rank: Int) = "23456789TJQKA"[rank]

    /** Groups a descending rank list into runs of consecutive values. */
    private fun runs(desc: List<Int>): List<List<Int>> {
        val out = mutableListOf<MutableList<Int>>()
        for (v in desc) {
            val last = out.lastOrNull()
            // The input is descending, so a value continues the run when the previous one is
            // exactly one higher.
            if (last != null && last.last() == v + 1) last.add(v) else out.add(mutableListOf(v))
        }
        return out
    }

    private fun full(members: BooleanArray, hc: HandClass): Boolean = hc.combos().all { members[it] }
}
