package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.theme.HandKind
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.ui.theme.equityStep
import com.selrefen.pokercalc.ui.theme.fixedSp

// Lays out the 13 by 13 hand grid with its cell backgrounds, labels and states.
@Composable
private fun BoxWithConstraintsScope.RangeGridContent(
    range: HandRange,
    breakdown: RangeBreakdown?,
    colors: PokerColors,
    tags: RangeTags,
    subrangeColors: List<Color>,
    deadMask: Long,
    highlight: Map<Int, Color>?,
    activePlayers: Int,
    blockedLine: Color,
    paperEdge: Color,
    focusColor: Color,
    combosAction: String,
    blocked: String,
    outOfRange: String,
    weighted: String,
    inRange: String,
    handName: (HandClass) -> String,
    cursor: HandClass,
    onPaint: (HandClass, Int) -> Unit,
    onLongPress: (HandClass?) -> Unit,
    keyboardMode: Boolean,
    current: MutableState<HandRange>,
    currentTags: MutableState<RangeTags>,
    currentBrush: MutableState<Int>,
    currentPaint: MutableState<Subrange?>,
    brush: Int,
    paintTag: Subrange?,
    cursorRow: MutableIntState,
    cursorCol: MutableIntState,
    gridFocused: MutableState<Boolean>,
    hovered: MutableState<HandClass?>,
) {
    // Side of one cell; label sizes scale from it.
    val cell = maxWidth / 13
    // Both pointer handlers are keyed on Unit, so they are never restarted when arguments change.
    // They read the editor through the MutableState holders instead. The focus listener and key
    // handler sit before focusable() so they receive its focus changes and key events.
    Column(
        Modifier
            .fillMaxSize()
            .onFocusChanged { onGridFocusChanged(cursor, gridFocused, hovered, it) }
            .onKeyEvent(
                gridKeyHandler(cursor, onPaint, onLongPress, cursorRow, cursorCol, hovered,
                    current, currentTags, currentBrush, currentPaint)
            )
            .focusable()
            .testTag("range-grid-keys")
            .pointerInput(Unit, gridPointerHandler(
                onLongPress, onPaint, current, currentTags, currentBrush, currentPaint
            ))
            .pointerInput(Unit, gridHoverHandler(onLongPress, hovered)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows and columns both run 0 to 12, and HandClass.atGrid maps each pair to one class.
        repeat(13) { row ->
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                repeat(13) { col ->
                    val hc = HandClass.atGrid(row, col)
                    // Any fill above zero counts as in range, whatever its weight.
                    val fill = range.fillOf(hc).toFloat()
                    // Equity is only looked up for filled cells. A null breakdown leaves every
                    // cell without equity.
                    val eq = if (fill > 0f) breakdown?.equity(hc) else null
                    // Diagonal cells hold the pairs.
                    val base = if (row == col) colors.cellPair else colors.cell
                    val kind = HandKind.atGrid(row, col)
                    // Colour of the dominant tag on filled cells.
                    val tagColor = if (fill > 0f)
                        // The tag colour is picked by ordinal, so subrangeColors needs one entry
                        // per Subrange value.
                        tags.dominantTag(hc, range)?.let { subrangeColors[it.ordinal] }
                    else null
                    val step = eq?.let { equityStep(it, activePlayers) }
                    // With no dead cards, skip counting and use the full combo count.
                    val live = if (deadMask == 0L) hc.comboCount else liveCombos(hc, deadMask)
                    // Highlight colours of the combos that are in range and not dead.
                    val lit = if (highlight != null && fill > 0f && live > 0)
                        // A combo is lit only if it has a highlight entry, is in the range and
                        // shares no card with deadMask.
                        hc.combos().asList().mapNotNull { c ->
                            highlight[c]?.takeIf { range.contains(c) && (Combos.mask(c) and deadMask) == 0L }
                        }
                    else emptyList()
                    // Most frequent highlight colour; ties keep the first one counted.
                    val litMain = lit.groupingBy { it }.eachCount()
                        .maxByOrNull { it.value }?.key
                    // This matches the lit condition but ignores whether any combo matched. A
                    // filtered cell with nothing lit still gets the unlit background.
                    val filtering = highlight != null && fill > 0f && live > 0
                    // Order matters: empty cells keep the base colour, filtering overrides equity
                    // steps, and steps override the weighted fill.
                    val bg = when {
                        fill <= 0f -> base
                        filtering -> colors.unlit(base)
                        step != null -> colors.steps[step]
                        else -> colors.weighted(fill, kind)
                    }
                    val onBg = when {
                        fill <= 0f -> MaterialTheme.colorScheme.onSurfaceVariant
                        // The highlight's text colour is used only when lit combos cover at least
                        // half the live ones. For example, 3 lit of 6 live qualifies because 3 * 2
                        // >= 6, but 2 of 6 falls back to the next branch.
                        litMain != null && lit.size * 2 >= live -> colors.textOn(litMain)
                        filtering -> colors.textOn(bg)
                        step != null -> colors.onStep(step)
                        else -> colors.onWeighted(fill, kind)
                    }
                    // Line colour for struck and hovered cells.
                    val strike = if (fill > 0f && step == null) onBg else blockedLine
                    // Padding comes before background, so a 0.5 dp gap shows between cells as the
                    // grid line.
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            .padding(0.5.dp)
                            .background(bg)
                            .let { m ->
                                if (tagColor != null) {
                                    // The tag edge is drawn behind the content, under the labels.
                                    m.drawBehind { drawTagEdge(tagColor, paperEdge, this) }
                                } else m
                            }
                            // Cells without live combos are faded and struck through.
                            .then(
                                if (live == 0) Modifier.alpha(0.35f)
                                    .drawWithContent { drawStrike(strike, this) }
                                else Modifier
                            )
                            .let { m ->
                                if (highlight == null || fill <= 0f || live <= 0 || lit.isEmpty()) m
                                else m.drawBehind { drawLitCombos(lit, live, this) }
                            }
                            .then(
                                if (hc == hoveredCell(hovered)) Modifier
                                    .drawWithContent { drawHoverStrike(strike, this) }
                                else Modifier
                            )
                            // Keyboard cursor ring while the grid has focus.
                            .then(
                                if (isGridFocused(gridFocused) && keyboardMode && hc == cursor)
                                    Modifier.drawWithContent { drawCursorRing(fill, step, onBg, focusColor, this) }
                                else Modifier
                            )
                            .clearAndSetSemantics {
                                // The cell's texts are cleared from semantics. describeCell gives
                                // one description and the paint and long-press actions instead.
                                describeCell(handName, hc, live, blocked, fill, outOfRange,
                                    weighted, inRange, combosAction, range, tags, brush,
                                    paintTag, onPaint, onLongPress, this)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Live combo count when dead cards remove some of the class.
                        if (fill > 0f && live in 1 until hc.comboCount) {
                            // The count sits in the top-end corner, sized from the cell, so it
                            // stays clear of the centred name.
                            Text(
                                text = live.toString(),
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .padding(end = 2.dp),
                                color = onBg.copy(alpha = 0.85f),
                                fontSize = (cell * 0.2f).fixedSp(),
                                lineHeight = (cell * 0.2f).fixedSp(),
                            )
                        }
                        // Equity text appears only for filled cells with a breakdown value.
                        if (eq != null) {
                            // Class name above the rounded equity percentage.
                            val pct = formatFixed(eq * 100, 0)
                            // The eq fraction is scaled to percent before formatting, for example
                            // 0.537 becomes 53.7.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    hc.toString(),
                                    color = onBg,
                                    fontSize = (cell * 0.24f).fixedSp(),
                                    lineHeight = (cell * 0.26f).fixedSp(),
                                    softWrap = false,
                                    maxLines = 1,
                                )
                                // The percentage uses the larger font, the same size as a lone
                                // class name.
                                Text(
                                    pct,
                                    color = onBg,
                                    fontSize = (cell * 0.3f).fixedSp(),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    lineHeight = (cell * 0.32f).fixedSp(),
                                )
                            }
                        } else {
                            // Without equity, the name alone fills the cell at the larger size.
                            Text(
                                hc.toString(),
                                color = onBg,
                                fontSize = (cell * 0.3f).fixedSp(),
                                // Non-pair cells without fill read light.
                                fontWeight = if (row == col || fill > 0f) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
