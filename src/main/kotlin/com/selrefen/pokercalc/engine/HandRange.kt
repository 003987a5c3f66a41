package com.selrefen.pokercalc.engine

/**
 * A (possibly weighted) set of hole-card combos.
 *
 *  * each combo carries a [weight] of 0–100 (100 = fully in, 0 = absent);
 *  * hand-classes expand to all of their combos;
 *  * ranges combine with [plus]/[minus].
 *
 * Every operation is **immutable** (returns a new range). Equality is structural. Card removal is [available].
 *
 * Weights live in a single 1326-slot [IntArray] so set operations are a tight loop. The active combo ids are
 * precomputed once.
 */
class HandRange private constructor(private val weights: IntArray) {

    /** Combo ids actually present (weight > 0), ascending. */
    val combos: IntArray = weights.indices.filter { weights[it] > 0 }.toIntArray()

    /** True when any combo is weighted fractionally (below [FULL]). */
    val isWeighted: Boolean = combos.any { weights[it] < FULL }

    /** Number of (weighted-in) combos. A fractionally-weighted combo still counts. */
    val size: Int get() = combos.size
    /**
     * True when every weight is 0.
     */
    fun isEmpty(): Boolean = combos.isEmpty()

    @get:JvmName("isEmptyProperty")
    val isEmpty: Boolean get() = combos.isEmpty()

    /** Sum of weights ÷100 — the effective number of full combos (equals [size] when unweighted). */
    val weightedSize: Double get() = combos.sumOf { weights[it] } / FULL.toDouble()

    /** Fraction of all 1326 combos this range covers (weighted). */
    val fraction: Double get() = weightedSize / Combos.COUNT

    /** Weight of [combo] (0–100). */
    fun weight(combo: Int): Int = weights[combo]
    /**
     * Membership ignores how large the weight is: weight 1 counts the same as 100.
     */
    operator fun contains(combo: Int): Boolean = weights[combo] > 0

    /** True iff **every** combo of [handClass] is in (at any weight). */
    fun containsAll(handClass: HandClass): Boolean = handClass.combos().all { weights[it] > 0 }

    /** Number of combos of [handClass] present (0..comboCount). */
    fun countOf(handClass: HandClass): Int = handClass.combos().count { weights[it] > 0 }

    /** Partial-fill of [handClass] as a 0.0..1.0 value, respecting weight (e.g. 75% weight → 0.75). */
    fun fillOf(handClass: HandClass): Double {
        val cs = handClass.combos()
        // Example: 4 combos at weight 75 gives 300 / 400 = 0.75. A class with no combos divides 0
        // by 0 and yields NaN.
        return cs.sumOf { weights[it] } / (FULL.toDouble() * cs.size)
    }

    /** If every combo of [handClass] has the same weight, return it (0–100); `null` when the weights differ or there are no combos. */
    fun uniformWeightOf(handClass: HandClass): Int? =
        handClass.combos().map { weights[it] }.distinct().singleOrNull()

    /** Range union (per-combo maximum weight). */
    operator fun plus(other: HandRange): HandRange =
        HandRange(IntArray(Combos.COUNT) { maxOf(weights[it], other.weights[it]) })

    /** Range difference (per-combo weight subtraction, floored at 0). */
    operator fun minus(other: HandRange): HandRange =
        HandRange(IntArray(Combos.COUNT) { (weights[it] - other.weights[it]).coerceAtLeast(0) })

    /** Add/remove every combo of [handClass] (full weight). */
    fun with(handClass: HandClass, included: Boolean): HandRange = withWeight(handClass, if (included) FULL else 0)

    /** Set every combo of [handClass] to [weight] (0 removes them). */
    fun withWeight(handClass: HandClass, weight: Int): HandRange {
        // Copy first so the receiver keeps its weights.
        val w = weights.copyOf()
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        val v = weight.coerceIn(0, FULL)
        for (c in handClass.combos()) w[c] = v
        return HandRange(w)
    }

    /** Set a single combo's weight (0 removes it). */
    fun withComboWeight(combo: Int, weight: Int): HandRange {
        val w = weights.copyOf()
        w[combo] = weight.coerceIn(0, FULL)
        return HandRange(w)
    }

    /**
     * Card removal: the combos still possible given the dead cards in [deadMask] (blockers, board).
     * Returns ids of [combos] that share no card with [deadMask].
     */
    fun available(deadMask: Long): IntArray =
        combos.filter { Combos.mask(it) and deadMask == 0L }.toIntArray()

    /** Combos that satisfy [keep] (and are currently in the range), keeping their weights. */
    fun filter(keep: (comboId: Int) -> Boolean): HandRange =
        HandRange(IntArray(Combos.COUNT) { if (weights[it] > 0 && keep(it)) weights[it] else 0 })

    /** Complement — everything not in this range (each previously-absent combo gains full weight). */
    fun inverted(): HandRange = HandRange(IntArray(Combos.COUNT) { if (weights[it] > 0) 0 else FULL })

    /** Canonical notation string. */
    fun toNotation(): String = RangeNotation.format(this)

    /**
     * Only weights are compared; combos and isWeighted are derived from them, so equal weights
     * mean equal ranges.
     */
    override fun equals(other: Any?): Boolean =
        other is HandRange && weights.contentEquals(other.weights)
    override fun hashCode(): Int = weights.contentHashCode()
    override fun toString(): String = toNotation()

    companion object {
        /** Weight denoting a fully-played combo. */
        const val FULL = 100

        // These instances are shared. No method writes to a weights array after construction;
        // every operation builds a fresh one.
        val EMPTY = HandRange(IntArray(Combos.COUNT))
        val ALL = HandRange(IntArray(Combos.COUNT) { FULL })

        /** A full-weight range built from an explicit set of combo ids. */
        fun ofCombos(combos: Iterable<Int>): HandRange {
            val w = IntArray(Combos.COUNT)
            // Duplicate ids just set the same slot again. Ids outside 0..1325 throw.
            for (c in combos) w[c] = FULL
            return HandRange(w)
        }

        /** A range from explicit combo → weight (clamped to 0–100). */
        fun ofWeights(weights: Map<Int, Int>): HandRange {
            val w = IntArray(Combos.COUNT)
            // Ids outside 0..1325 throw. A value of 0 or below leaves the combo absent.
            for ((c, v) in weights) w[c] = v.coerceIn(0, FULL)
            return HandRange(w)
        }

        /** A full-weight range from one or more hand-classes (expanded to all their combos). */
        fun ofClasses(classes: Iterable<HandClass>): HandRange =
            ofCombos(classes.flatMap { it.combos().asIterable() })

        /**
         * Approximate top hands: the best hand-classes in [ranking] order, taken until ~[percent]
         * of all 1326 combos are covered. Class-granular, so the result may overshoot the target.
         */
        fun topPercent(percent: Double, ranking: HandRanking = HandRanking.DEFAULT): HandRange {
            // Negative or zero percent gives the shared EMPTY range. Above 100, every class in the
            // ranking is taken.
            if (percent <= 0) return EMPTY
            val target = (percent / 100.0) * Combos.COUNT
            val chosen = mutableListOf<HandClass>()
            var total = 0
            for (hc in ranking.order) {
                // Whole classes are added until the target is reached, so the result can overshoot
                // by up to one class. With a target of 13.26 and 6-combo classes, the total goes
                // 6, 12, 18. The epsilon stops float error from adding an extra class.
                if (total >= target - 1e-9) break
                chosen += hc
                total += hc.comboCount
            }
            return ofClasses(chosen)
        }

        /** Approximate bottom [percent] of hands, taken from the end of [ranking] order. */
        fun bottomPercent(percent: Double, ranking: HandRanking = HandRanking.DEFAULT): HandRange {
            // Mirrors topPercent, so it can overshoot by one class too.
            if (percent <= 0) return EMPTY
            val target = (percent / 100.0) * Combos.COUNT
            val chosen = mutableListOf<HandClass>()
            var total = 0
            // asReversed is a view, so the ranking order is walked backwards without a copy.
            for (hc in ranking.order.asReversed()) {
                if (total >= target - 1e-9) break
                chosen += hc
                total += hc.comboCount
            }
            return ofClasses(chosen)
        }

        /**
         * Parse a range string into a (possibly weighted) [HandRange]. Convenience alias for
         * [RangeNotation.parse].
         */
        fun parse(text: String): HandRange = RangeNotation.parse(text)
    }
}
