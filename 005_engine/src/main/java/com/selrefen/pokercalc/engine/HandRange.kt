package com.selrefen.pokercalc.engine

/**
 * Диапазон рук — None<->All по 1326 комбинациям.
 * Веса хранятся целыми 0..100 (процент включения комбо).
 */
class HandRange private constructor(private val weights: IntArray) {

    /** Индексы комбинаций, включённых в диапазон (с весом > 0). */
    val combos: IntArray = weights.indices.filter { weights[it] > 0 }.toIntArray()

    /** Есть ли в диапазоне смешанные веса (не бинарный). */
    val isWeighted: Boolean = combos.any { weights[it] < FULL }

    val size: Int get() = combos.size
    val isEmpty: Boolean get() = combos.isEmpty()

    /** Число комбо с весами (100 = одно, 50 = полкомбо). */
    val weightedSize: Double get() = combos.sumOf { weights[it] } / 100.0

    /** Доля пространства рук 0..1. */
    val fraction: Double get() = weightedSize / 1326

    fun weight(combo: Int): Int = weights[combo]
    fun contains(combo: Int): Boolean = weights[combo] > 0

    /** Включён ли класс целиком? */
    fun containsAll(handClass: HandClass): Boolean =
        handClass.combos().all { weights[it] > 0 }

    /** Сколько комбо класса включено. */
    fun countOf(handClass: HandClass): Int =
        handClass.combos().count { weights[it] > 0 }

    /** Доля заполнения класса 0..1 */
    fun fillOf(handClass: HandClass): Double {
        val c = handClass.combos()
        // Example: weights 100, 100, 50 and three zeros over six combos give 250 / 600 ≈ 0.42.
        return c.sumOf { weights[it] } / (100.0 * c.size)
    }

    /** Если все комбо класса имеют одинаковый вес — его. Иначе — null (микс) */
    fun uniformWeightOf(handClass: HandClass): Int? =
        handClass.combos().map { weights[it] }.distinct().singleOrNull()

    /** Объединение: по каждому комбо берётся больший вес */
    operator fun plus(other: HandRange): HandRange {
        // This takes the maximum, not the sum, so weights stay within 0..FULL.
        val result = IntArray(1326) { i -> maxOf(weights[i], other.weights[i]) }
        return HandRange(result)
    }

    /** Включить/исключить целый класс */
    fun with(handClass: HandClass, included: Boolean): HandRange =
        withWeight(handClass, if (included) FULL else 0)

    /** Задать класс целиком данным весом 0..100. */
    fun withWeight(handClass: HandClass, weight: Int): HandRange {
        val copy = weights.copyOf()
        val w = weight.coerceIn(0, FULL)
        for (c in handClass.combos()) copy[c] = w
        return HandRange(copy)
    }

    /** Задать вес одного комбо. */
    fun withComboWeight(combo: Int, weight: Int): HandRange {
        val copy = weights.copyOf()
        copy[combo] = weight.coerceIn(0, FULL)
        return HandRange(copy)
    }

    /** Комбо диапазона, не пересекающиеся с мёртвыми картами [deadMask]. */
    fun available(deadMask: Long): IntArray =
        combos.filter { combo -> Combos.mask(combo) and deadMask == 0L }.toIntArray()

    /** Оставить только комбо, для которых [keep] истинно; веса сохраняются. */
    fun filter(keep: (Int) -> Boolean): HandRange {
        // keep is called only for combos with weight above 0.
        val result = IntArray(1326) { i -> if (weights[i] > 0 && keep(i)) weights[i] else 0 }
        return HandRange(result)
    }

    /** Обратный диапазон: всё, что не вошло. */
    fun inverted(): HandRange {
        // Weights are not mirrored. Any combo above 0, even at 10, becomes 0, and only weight-0
        // combos get FULL, so inverting twice gives a binary range.
        val result = IntArray(1326) { i -> if (weights[i] > 0) 0 else FULL }
        return HandRange(result)
    }

    /** Компактная запись диапазона ("JJ+, AQs+, A5s..."). */
    fun toNotation(): String = RangeNotation.format(this)

    /**
     * Ranges with the same combos but different weights are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is HandRange && weights.contentEquals(other.weights)

    override fun hashCode(): Int = weights.contentHashCode()

    override fun toString(): String = toNotation()

    companion object {
        /** Полный вес (комбо включено целиком). */
        const val FULL: Int = 100

        val EMPTY = HandRange(IntArray(1326))
        val ALL = HandRange(IntArray(1326) { FULL })

        fun ofCombos(combos: Iterable<Int>): HandRange {
            val w = IntArray(1326)
            for (c in combos) w[c] = FULL
            return HandRange(w)
        }

        /** Диапазон из явных весов комбо */
        fun ofWeights(weights: Map<Int, Int>): HandRange {
            val w = IntArray(1326)
            for ((c, v) in weights) w[c] = v.coerceIn(0, FULL)
            return HandRange(w)
        }

        fun ofClasses(classes: Iterable<HandClass>): HandRange =
            ofCombos(classes.flatMap { it.combos().asIterable() })

        /** Топ P% рук по выбранной системе ранжирования */
        fun topPercent(
            percent: Double,
            ranking: HandRanking = HandRanking.DEFAULT,
        ): HandRange {
            // A value of zero or less gives EMPTY. Above 100, the loop runs out of classes and
            // returns every ranked class.
            if (percent <= 0) return EMPTY
            val target = percent / 100.0 * 1326
            val chosen = ArrayList<HandClass>()
            var total = 0
            // порог с eps — точное совпадение процента не проваливается из-за ошибки double
            for (hc in ranking.order) {
                // Only whole classes are added, so the result stops at the first class boundary at
                // or past the target. For example, 1% gives a target of 13.26 combos, and another
                // class is still added while the total is 12. The eps keeps an exact hit from
                // adding one more class.
                if (total >= target - 1e-9) break
                chosen.add(hc)
                total += hc.comboCount
            }
            return ofClasses(chosen)
        }

        /** BTM P% — слабейшие руки */
        fun bottomPercent(
            percent: Double,
            ranking: HandRanking = HandRanking.DEFAULT,
        ): HandRange {
            if (percent <= 0) return EMPTY
            val target = percent / 100.0 * 1326
            val chosen = ArrayList<HandClass>()
            var total = 0
            for (hc in ranking.order.asReversed()) {
                if (total >= target - 1e-9) break
                chosen.add(hc)
                total += hc.comboCount
            }
            return ofClasses(chosen)
        }

        /** Парсинг строки диапазона ("JJ+, AQs+, AKo, A5s-A2s") */
        fun parse(text: String): HandRange = RangeNotation.parse(text)
    }
}
