package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.selrefen.pokercalc.ui.theme.FloplineTokens

/**
 * Control sizes that adapt to the input device via [LocalPointerUi].
 */
object Sizes {
    /**
     * This is read on every getter call, so each size follows the nearest LocalPointerUi provider.
     * On pointer UIs, target, control and segment all collapse to controlHeightPointer, while row
     * uses rowPointer.
     */
    private val pointer: Boolean @Composable get() = LocalPointerUi.current

    /** Minimum interactive extent: touch target on touch, pointer control height on pointer. */
    val target: Dp @Composable get() =
        if (pointer) FloplineTokens.Space.controlHeightPointer else FloplineTokens.Space.touchTarget

    /** Primary control height (buttons, fields). */
    val control: Dp @Composable get() =
        if (pointer) FloplineTokens.Space.controlHeightPointer else FloplineTokens.Space.controlHeight

    /** Segmented/compact controls. */
    val segment: Dp @Composable get() =
        if (pointer) FloplineTokens.Space.controlHeightPointer else FloplineTokens.Space.segmentHeight

    /** [touchRow], or the compact pointer row height for lists/menus. */
    @Composable
    fun row(touchRow: Dp = FloplineTokens.Space.rowTouch): Dp =
        if (pointer) FloplineTokens.Space.rowPointer else touchRow
}
