package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange

/** One paint stroke: decides from the first cell's state what to apply, then applies it to each cell. */
internal class PaintStroke(
    first: HandClass,
    var range: HandRange,
    var tags: RangeTags,
    brush: Int,
    private val paintTag: Subrange?,
) {
    /** When tagging, erase if every combo of the first cell already carries this tag. */
    private val clearTag = paintTag != null && tags.allTagged(first, range, paintTag)

    /** Weight applied for an untagged paint: 0 if the first cell already has the brush weight, else the brush. */
    private val target = range.uniformWeightOf(first)?.let { if (it == brush) 0 else brush } ?: brush

    fun apply(hc: HandClass) {
        if (paintTag != null) {
            // The erase-or-tag choice comes from the first cell, so every cell in the stroke gets
            // the same action.
            tags = tags.with(hc, if (clearTag) null else paintTag)
            // A tagged cell with no combos gets full weight so the tag marks something; clearing
            // never changes weights.
            if (!clearTag && range.countOf(hc) == 0) range = range.withWeight(hc, 100)
        } else {
            range = range.withWeight(hc, target)
        }
    }
}
