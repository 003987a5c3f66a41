package com.selrefen.pokercalc.ui.range

import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange

/**
 * One paint stroke over the range grid, applied cell by cell through [apply].
 *
 * The cell the stroke starts on decides what every cell of the stroke does. With a brush
 * weight, a stroke that starts on a cell already at that weight erases instead of painting.
 * With a tag, a stroke that starts on a cell already tagged clears the tag instead.
 */
internal class PaintStroke(
    first: HandClass,
    range: HandRange,
    tags: RangeTags,
    brush: Int,
    private val paintTag: Subrange?,
) {
    /** The range the stroke ends up with, starting from the range the stroke started on. */
    var range: HandRange = range

    /** The tags the stroke ends up with. */
    var tags: RangeTags = tags

    /**
     * Fixed once from the first cell, so later cells don't flip between tagging and clearing as
     * the stroke changes the tags.
     */
    private val clearTag: Boolean =
        paintTag != null && tags.allTagged(first, range, paintTag)

    /**
     * Also fixed at the start: with brush 50, starting on a cell at 50 sets every cell to 0;
     * otherwise every cell goes to 50.
     */
    private val target: Int = if (range.uniformWeightOf(first) == brush) 0 else brush

    fun apply(hc: HandClass) {
        if (paintTag != null) {
            tags = tags.with(hc, if (clearTag) null else paintTag)
            // A tagged cell that is not in the range yet is added at full weight.
            if (!clearTag && range.countOf(hc) == 0) range = range.withWeight(hc, HandRange.FULL)
        } else {
            range = range.withWeight(hc, target)
        }
    }
}
