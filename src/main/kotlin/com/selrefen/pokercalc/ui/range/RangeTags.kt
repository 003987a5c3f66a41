package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange

/**
 * Immutable per-combo [Subrange] tags for one range: one byte per combo, 0 = untagged, otherwise the
 * tag ordinal + 1.
 *
 * <p><b>Invariants:</b> immutable — {@link with} returns a fresh instance.
 */
class RangeTags private constructor(
  private val tags: ByteArray,
) {
  /** Tag of combo [combo], or null when untagged. */
  fun tagOf(combo: Int): Subrange? =
    when (val t = tags[combo].toInt()) {
      0 -> null
      else -> Subrange.entries[t - 1]
    }

  /** True when no combo of [range] carries a tag — i.e. the range is a plain, untagged range. */
  fun isEmptyFor(range: HandRange): Boolean = range.combos.none { tags[it].toInt() != 0 }

  /**
   * A copy of this assignment with every combo of [handClass] set to [tag] (null clears them).
   */
  fun with(
    handClass: HandClass,
    tag: Subrange?,
  ): RangeTags {
    // Copy first so this instance, and anyone holding it, stays unchanged.
    val next = tags.copyOf()
    // Null maps to byte 0 (untagged); otherwise ordinal + 1, so CALL (ordinal 1) is stored as 2.
    val value = (tag?.ordinal ?: -1).plus(1).toByte()
    for (c in handClass.combos()) next[c] = value
    return RangeTags(next)
  }

  /** A copy with each of [combos] set to [tag] (null clears them), as [with] does for a class. */
  fun withCombos(
    combos: Iterable<Int>,
    tag: Subrange?,
  ): RangeTags {
    val next = tags.copyOf()
    val value = (tag?.ordinal ?: -1).plus(1).toByte()
    for (c in combos) next[c] = value
    return RangeTags(next)
  }

  /**
   * Most frequent tag among the combos of [handClass] that are in [range]. Null when no combo of the
   * cell is tagged.
   */
  fun dominantTag(
    handClass: HandClass,
    range: HandRange,
  ): Subrange? =
    handClass
      .combos()
      .filter { range.contains(it) }
      .mapNotNull { tagOf(it) }
      .groupingBy { it }
      .eachCount()
      .maxByOrNull { it.value }
      ?.key

  /**
   * True when the cell has at least one combo in [range] and every combo of [handClass] that is in
   * [range] carries [tag].
   */
  fun allTagged(
    handClass: HandClass,
    range: HandRange,
    tag: Subrange,
  ): Boolean {
    val inRange = handClass.combos().filter { range.contains(it) }
    // A cell with no combos in range is never all-tagged.
    return inRange.isNotEmpty() && inRange.all { tagOf(it) == tag }
  }

  /**
   * Compact single-line encoding: "tag id=notation" pairs joined by ';'. Empty for an all-untagged
   * assignment.
   */
  fun encode(): String =
    Subrange.entries
      .mapNotNull { tag ->
        val combos = (0 until Combos.COUNT).filter { tagOf(it) == tag }
        // Writes the same ordinal + 1 id that is stored per combo, so decode can store it as is.
        if (combos.isEmpty()) null else "${tag.ordinal + 1}=${HandRange.ofCombos(combos).toNotation()}"
      }.joinToString(";")

  // Defined by content: the default (reference) equality would report two equal-content assignments
  // as different.
  override fun equals(other: Any?): Boolean = other is RangeTags && tags.contentEquals(other.tags)

  /**
   * Matches equals: equal contents give equal hashes.
   */
  override fun hashCode(): Int = tags.contentHashCode()

  companion object {
    /** Assignment with no tags at all. */
    val EMPTY = RangeTags(ByteArray(Combos.COUNT))

    /**
     * Parses [encode]'s output. An unknown tag id or malformed notation yields [EMPTY] rather than
     * throwing.
     */
    fun decode(text: String?): RangeTags {
      if (text.isNullOrBlank()) return EMPTY
      return runCatching {
        val tags = ByteArray(Combos.COUNT)
        text.split(';').forEach { part ->
          val id = part.substringBefore('=').toInt()
          // Ids outside 1..size would index past Subrange.entries in tagOf; failing here makes the
          // whole text decode to EMPTY.
          require(id in 1..Subrange.entries.size)
          // When two parts cover the same combo, the later part's tag wins.
          HandRange.parse(part.substringAfter('=')).combos.forEach { tags[it] = id.toByte() }
        }
        RangeTags(tags)
      }.getOrDefault(EMPTY)
    }
  }
}
