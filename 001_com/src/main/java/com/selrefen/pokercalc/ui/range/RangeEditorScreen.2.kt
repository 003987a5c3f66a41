package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cell_blocked
import com.selrefen.pokercalc.resources.cell_combos_action
import com.selrefen.pokercalc.resources.cell_in_range
import com.selrefen.pokercalc.resources.cell_in_range_weight
import com.selrefen.pokercalc.resources.cell_out_of_range
import com.selrefen.pokercalc.resources.combos
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.rememberHandNamer
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun RangeGrid(
    range: HandRange,
    breakdown: RangeBreakdown?,
    deadMask: Long,
    brush: Int,
    tags: RangeTags,
    paintTag: Subrange?,
    activePlayers: Int,
    onPaint: (HandRange, RangeTags) -> Unit,
    onLongPress: (HandClass) -> Unit,
    onHover: (String?) -> Unit = {},
    highlight: Map<Int, Color>? = null,
) {
    val colors = PokerTheme.colors
    // The cell the pointer is over; the hover text describes it.
    val hovered = remember { mutableStateOf<HandClass?>(null) }
    val hc = hovered.value
    val hoverText = hc?.let { hand ->
        val live = if (deadMask == 0L) hand.comboCount else liveCombos(hand, deadMask)
        // Equity is shown only for hands the range actually contains (fill above zero), and never
        // while breakdown is null.
        val equity = breakdown?.equity(hand)?.takeIf { range.fillOf(hand) > 0.0 }
        val combosText = pluralStringResource(Res.plurals.combos, live, live.toString())
        buildString {
            append("$hand · $combosText")
            if (equity != null) append(" · ${formatPercent(equity, 1)}")
        }
    }
    // Reports the hover text to the caller whenever it changes.
    LaunchedEffect(hoverText) { onHover(hoverText) }
    // Holders updated on every composition with the latest parameters.
    val currentTags = remember { mutableStateOf(tags) }
    // Each holder is remembered once and then overwritten, so code that captured the holder keeps
    // reading the newest value without being recreated when the parameters change.
    currentTags.value = tags
    val currentPaint = remember { mutableStateOf(paintTag) }
    currentPaint.value = paintTag
    val current = remember { mutableStateOf(range) }
    current.value = range
    val currentBrush = remember { mutableStateOf(brush) }
    currentBrush.value = brush
    // Strings for the cell descriptions, resolved during composition.
    val handName = rememberHandNamer()
    val inRange = stringResource(Res.string.cell_in_range)
    val outOfRange = stringResource(Res.string.cell_out_of_range)
    val blocked = stringResource(Res.string.cell_blocked)
    // Resolved with a literal "{0}" as the argument, so the string keeps that token and each
    // cell's weight can be put in later without another resource lookup.
    val weighted = stringResource(Res.string.cell_in_range_weight, "{0}")
    val combosAction = stringResource(Res.string.cell_combos_action)
    // Keyboard cursor position in the grid.
    val gridFocused = remember { mutableStateOf(false) }
    val cursorRow = remember { mutableIntStateOf(0) }
    val cursorCol = remember { mutableIntStateOf(0) }
    // The cursor starts at grid row 0, column 0.
    val cursor = HandClass.atGrid(cursorRow.intValue, cursorCol.intValue)
    // True only while the input mode is keyboard.
    val keyboardMode = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val focusColor = colors.focus

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .testTag("range-grid"),
    ) {
        // The trailing this passes the BoxWithConstraints scope to the content.
        rangeGridContent(
            cursor, onPaint, onLongPress, gridFocused, hovered, cursorRow, cursorCol,
            current, currentTags, currentBrush, currentPaint, range, breakdown, colors,
            tags, deadMask, highlight, colors.ink, colors.paper, keyboardMode, focusColor,
            handName, blocked, outOfRange, weighted, inRange, brush, paintTag,
            combosAction, colors.subranges, activePlayers, this,
        )
    }
}
