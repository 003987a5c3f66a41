package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown

/**
 * One [SubrangeStat] per materialised label, in [Subrange] order: combo count and share for every label,
 * and — when [breakdown] is present — the label's equity. Labels with no combos are omitted.
 */
fun subrangeStats(
  range: HandRange,
  tags: RangeTags,
  breakdown: RangeBreakdown?,
): List<SubrangeStat> {
  // An empty or zero-weight range yields no stats, which also keeps the share division below from
  // dividing by zero.
  val total = range.weightedSize.takeIf { it > 0.0 } ?: return emptyList()
  return Subrange.entries.mapNotNull { tag ->
    val combos = range.combos.filter { tags.tagOf(it) == tag }
    if (combos.isEmpty()) return@mapNotNull null
    // Combos are weight-scaled: a 25%-weight combo counts as a quarter of a hand.
    val count = combos.sumOf { range.weight(it) } / 100.0
    val equity =
      breakdown?.let { bd ->
        val samples = combos.sumOf { bd.samples[it].toLong() }
        // No samples means no equity rather than a zero division; e.g. 5040 share units over 2
        // samples gives 1.0.
        if (samples == 0L) {
          null
        } else {
          // Share units are scaled by 2520 per sample.
          combos.sumOf { bd.shareUnits[it].toLong() }.toDouble() / (samples * RangeBreakdown.SHARE_UNIT)
        }
      }
    SubrangeStat(tag, count, count / total, equity)
  }
}
