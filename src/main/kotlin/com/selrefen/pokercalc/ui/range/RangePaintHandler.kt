package com.selrefen.pokercalc.ui.range

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import kotlin.math.floor

/**
 * Holds MutableState rather than plain values, so later updates are seen through the same holders
 * without building a new handler.
 */
internal class RangePaintHandler(
    private val onLongPress: (HandClass) -> Unit,
    private val onPaint: (HandRange, RangeTags) -> Unit,
    private val current: MutableState<HandRange>,
    private val currentTags: MutableState<RangeTags>,
    private val currentBrush: MutableState<Int>,
    private val currentPaint: MutableState<Subrange?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectRangeGesture restarts the gesture after all pointers lift, so each stroke runs
        // afresh.
        detectRangeGesture(
            current, currentTags, currentBrush, currentPaint,
            onPaint, onLongPress
        )
    }

    companion object {
        // Maps a position to its cell in the 13x13 hand grid, or null outside it.
        fun cellAt(pos: Offset, size: IntSize): HandClass? {
            // For example, width 260 gives 20 px cells, so x = 45 lands in column 2.
            val col = floor(pos.x / (size.width / 13f)).toInt()
            val row = floor(pos.y / (size.height / 13f)).toInt()
            return if (row in 0..12 && col in 0..12) HandClass.atGrid(row, col) else null
        }
    }
}
