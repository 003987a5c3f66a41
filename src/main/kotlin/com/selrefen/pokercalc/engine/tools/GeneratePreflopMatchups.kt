package com.selrefen.pokercalc.engine.tools

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.EquityCalculator
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquityRequest
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.PlayerHand
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Calculates exact heads-up showdown equity for every pair of Hold'em hand
 * classes (class A vs class B, A not after B in [HandClass.ALL] order) and
 * writes it as JSON: `classes`, then `win` and `tie` per class pair, each the
 * mean over the pair's disjoint combo deals of A's win / tie rate, in units of
 * [MATCHUP_UNIT]. Every deal must be enumerated exactly over [BOARDS] boards.
 *
 * Usage: `mvn -q compile exec:java -Dexec.mainClass=com.selrefen.pokercalc.engine.tools.GeneratePreflopMatchupsKt -Dexec.args=<json path>`
 */
const val MATCHUP_UNIT = 10_000
const val BOARDS = 1_712_304L

private val SUIT_PERMUTATIONS: List<IntArray> = buildList {
    for (a in 0..3) for (b in 0..3) for (c in 0..3) for (d in 0..3) {
        if (setOf(a, b, c, d).size == 4) add(intArrayOf(a, b, c, d))
    }
}

/**
 * Canonical key of a deal under joint suit permutations: the smallest
 * encoding of the two hands over all relabelings of the suits.
 */
private fun canonicalKey(a: Int, b: Int): Int {
    val raw = intArrayOf(
        Combos.high(a).id, Combos.low(a).id, Combos.high(b).id, Combos.low(b).id,
    )
    var best = Int.MAX_VALUE
    for (perm in SUIT_PERMUTATIONS) {
        val m = IntArray(4)
        for (k in 0..3) {
            val card = raw[k]
            m[k] = (card and 3.inv()) or perm[card and 3]
        }
        val key = ((max(m[0], m[1]) * 52 + min(m[0], m[1])) * 52 + max(m[2], m[3])) * 52 +
            min(m[2], m[3])
        if (key < best) best = key
    }
    return best
}

private fun decode(key: Int): Pair<List<Card>, List<Card>> {
    val ids = IntArray(4)
    var k = key
    for (i in 3 downTo 0) {
        ids[i] = k % 52
        k /= 52
    }
    return listOf(Card(ids[0]), Card(ids[1])) to listOf(Card(ids[2]), Card(ids[3]))
}

fun main(args: Array<String>) {
    val out = File(args.single())
    val hands = HandClass.ALL

    // Phase 1: for each class pair, collect its disjoint combo deals as
    // indices of unique deals (one per suit-permutation orbit).
    val index = HashMap<Int, Int>()
    val uniqueDeals = ArrayList<Int>()
    val classPairs = ArrayList<IntArray>() // disjoint deals for each class pair
    for (a in hands.indices) for (b in a until hands.size) {
        val disjoint = ArrayList<Int>()
        for (hA in hands[a].combos()) for (hB in hands[b].combos()) {
            if ((Combos.mask(hA) and Combos.mask(hB)) == 0L) {
                val key = canonicalKey(hA, hB)
                disjoint += index.getOrPut(key) {
                    uniqueDeals += key
                    uniqueDeals.lastIndex
                }
            }
        }
        classPairs += disjoint.toIntArray()
    }
    println("${classPairs.size} class pairs, ${uniqueDeals.size} distinct deals")

    // Phase 2: calculate each unique deal once, in parallel.
    val started = System.nanoTime()
    val equities = uniqueDeals.indices.toList().parallelStream().map { k ->
        val (c1, c2) = decode(uniqueDeals[k])
        val result = EquityCalculator().calculate(
            EquityRequest(GameType.HOLDEM, listOf(PlayerHand.Cards(c1), PlayerHand.Cards(c2))),
        )
        check(result.method == EquityMethod.EXACT && result.samples == BOARDS) {
            "Not exact: $c1 vs $c2"
        }
        doubleArrayOf(result.players[0].win, result.players[0].tie)
    }.toList()
    println("Calculated in %.0f s".format((System.nanoTime() - started) / 1e9))

    // Phase 3: pair-level averages in units of MATCHUP_UNIT.
    val winK = IntArray(classPairs.size)
    val tieK = IntArray(classPairs.size)
    classPairs.forEachIndexed { p, deals ->
        winK[p] = (deals.sumOf { equities[it][0] } / deals.size * MATCHUP_UNIT).roundToInt()
        tieK[p] = (deals.sumOf { equities[it][1] } / deals.size * MATCHUP_UNIT).roundToInt()
    }

    out.parentFile?.mkdirs()
    // Classes are written in [HandClass.ALL] order.
    val sb = StringBuilder()
    sb.append("{\"generated\":\"GeneratePreflopMatchups — do not edit\",")
    sb.append("\"unit\":$MATCHUP_UNIT,\"boards\":$BOARDS,")
    sb.append("\"classes\":[").append(hands.joinToString(",") { "\"$it\"" }).append("],")
    sb.append("\"win\":[").append(winK.joinToString(",")).append("],")
    sb.append("\"tie\":[").append(tieK.joinToString(",")).append("]}\n")
    out.writeText(sb.toString())
    println("Wrote ${classPairs.size} class pairs to $out (${out.length() / 1024} KB)")
}
