/*
 * Stores a precomputed made-hand code and draw bitmask for every hand class and flop in two flat
 * byte arrays, indexed as cls * Flops.COUNT + f. build fills them using each class's first combo
 * as its representative. classShares and computeShares turn the arrays into per-class average
 * frequencies over a FlopSubset, caching only the most recent subset. breakdown weights those
 * per-class averages by the range's combo weights, while customChance scans the raw arrays
 * directly for one category.
 */
package com.selrefen.pokercalc.engine

/**
 * Атлас готовых классификаций флопов для быстрого расчёта шансов.
 *
 * Для каждого представителя класса рук и каждого из 22 100 флопов хранит результат
 * [BoardAnalysis.classifyFlop]: младший байт — [MadeHand], старший — маска [DrawType].
 * Флопы, пересекающиеся с картами руки, помечены как -1.
 */
class FlopAtlas private constructor(
    private val made: ByteArray,
    private val draws: ByteArray,
) {
    /** Кэш последнего расчёта долей для одного [FlopSubset]. */
    private var last: Pair<FlopSubset, Pair<Array<DoubleArray>, Array<DoubleArray>>>? = null

    /** Средние доли MadeHand/DrawType для каждого класса на выбранном [FlopSubset]; результат кэшируется. */
    private fun classShares(subset: FlopSubset): Pair<Array<DoubleArray>, Array<DoubleArray>> {
        // The cache holds a single entry, so asking for a different subset recomputes the shares
        // and evicts the previous one.
        last?.let { (s, shares) -> if (s == subset) return shares }
        val shares = computeShares(subset)
        last = subset to shares
        return shares
    }

    private fun computeShares(subset: FlopSubset): Pair<Array<DoubleArray>, Array<DoubleArray>> {
        val flops = subset.flops()
        val classMade = Array(HandClass.ALL.size) { DoubleArray(MadeHand.entries.size) }
        val classDraws = Array(HandClass.ALL.size) { DoubleArray(DrawType.entries.size) }
        for (cls in 0 until HandClass.ALL.size) {
            val pm = classMade[cls]; val pd = classDraws[cls]
            var valid = 0
            val base = cls * Flops.COUNT
            for (f in flops) {
                val code = made[base + f].toInt()
                if (code < 0) continue                  // занят картами комбо — в раздаче не бывает
                valid++
                pm[code] += 1.0
                val dm = draws[base + f].toInt()
                // Each set bit at a DrawType ordinal counts separately, so one flop can add to
                // several draws and a class's draw shares may sum above 1.
                if (dm != 0) for (d in DrawType.entries) if (dm and (1 shl d.ordinal) != 0) pd[d.ordinal] += 1.0
            }
            // Dividing by valid rather than flops.size makes each share a frequency over flops the
            // class can actually meet; a class with no valid flops keeps all zeros.
            if (valid > 0) {
                for (k in pm.indices) pm[k] /= valid
                for (k in pd.indices) pd[k] /= valid
            }
        }
        return classMade to classDraws
    }

    /** Доля [range] с этой [CustomCategory] на выбранном [subset]. */
    fun customChance(range: HandRange, subset: FlopSubset, category: CustomCategory): Double {
        val flops = subset.flops()
        val madeOk = BooleanArray(MadeHand.entries.size) { mh ->
            category.made.isEmpty() || MadeHand.entries[mh] in category.made
        }
        // An empty draw list gives mask 0, meaning no draw requirement; otherwise any one of the
        // listed draws is enough.
        val drawMask = category.draws.fold(0) { acc, d -> acc or (1 shl d.ordinal) }
        var expected = 0.0
        HandClass.ALL.forEachIndexed { cls, hc ->
            var w = 0.0
            for (c in hc.combos()) w += range.weight(c).toDouble()
            if (w == 0.0) return@forEachIndexed
            var valid = 0; var hits = 0
            val base = cls * Flops.COUNT
            for (f in flops) {
                val code = made[base + f].toInt()
                if (code < 0) continue
                valid++
                if (madeOk[code] && (drawMask == 0 || draws[base + f].toInt() and drawMask != 0)) hits++
            }
            // Weights are divided by 100, so six combos at weight 100 give 6.0; if 30 of 100 valid
            // flops hit, the class adds 1.8, a combo count rather than a normalized fraction.
            if (valid > 0) expected += (w / 100.0) * hits / valid
        }
        return expected
    }

    /** Сборка breakdown'а шансов для [range] на выбранном [subset] через атлас. */
    fun breakdown(range: HandRange, subset: FlopSubset = FlopSubset.ALL): PreflopBreakdown {
        val (classMade, classDraws) = classShares(subset)
        val totalMade = DoubleArray(MadeHand.entries.size)
        val totalDraws = DoubleArray(DrawType.entries.size)
        var totalW = 0.0
        HandClass.ALL.forEachIndexed { cls, hc ->
            var w = 0.0
            for (c in hc.combos()) w += range.weight(c).toDouble()
            if (w == 0.0) return@forEachIndexed
            val share = w / 100.0
            totalW += share
            // Totals are summed in the same combo units as totalW and are not divided by it.
            for (i in totalMade.indices) totalMade[i] += share * classMade[cls][i]
            for (i in totalDraws.indices) totalDraws[i] += share * classDraws[cls][i]
        }
        return PreflopBreakdown(
            totalWeight = totalW,
            flops = subset.flops().size,
            made = MadeHand.entries.filter { totalMade[it.ordinal] > 0 }.associateWith { totalMade[it.ordinal] },
            draws = DrawType.entries.filter { totalDraws[it.ordinal] > 0 }.associateWith { totalDraws[it.ordinal] },
            classMade = classMade,
            classDraws = classDraws,
        )
    }

    companion object {
        /** Строит атлас перебором всех флопов для каждого представителя класса; null, если [onProgress] вернул false. */
        fun build(onProgress: (Double) -> Boolean = { true }): FlopAtlas? {
            val nClasses = HandClass.ALL.size
            // Slots start at -1, so flops skipped as blocked by the representative's cards stay
            // marked as impossible, while their draws stay 0.
            val made = ByteArray(nClasses * Flops.COUNT) { (-1).toByte() }
            val draws = ByteArray(nClasses * Flops.COUNT)
            HandClass.ALL.forEachIndexed { cls, hc ->
                val rep = hc.combos()[0]
                val hi = Combos.high(rep); val lo = Combos.low(rep)
                val holeMask = Combos.mask(rep)
                val base = cls * Flops.COUNT
                for (f in 0 until Flops.COUNT) {
                    if (Flops.mask(f) and holeMask != 0L) continue
                    val c = BoardAnalysis.classifyFlop(hi.id, lo.id, Flops.cardId(f, 0), Flops.cardId(f, 1), Flops.cardId(f, 2))
                    // classifyFlop packs the MadeHand ordinal in the low byte and the DrawType
                    // mask in the next byte.
                    made[base + f] = (c and 0xFF).toByte()
                    draws[base + f] = (c ushr 8).toByte()
                }
                // Progress is reported after each class; a false return aborts the build and
                // discards the partly filled arrays.
                if (!onProgress((cls + 1).toDouble() / HandClass.ALL.size)) return null
            }
            return FlopAtlas(made, draws)
        }
    }
}
