/*
 * Builds the board analysis screen: a scrolling list of sections (caller-supplied top and grid, a
 * colour picker, a group bar, optional custom categories, made hands and draws) above a fixed
 * Clear / Invert / Keep row. The shared BoardFilter holds all selection state; rows toggle
 * categories into the current paint colour, and the filter maps board combos to colour slots.
 * BoardAnalysisPanel sums kept weight per slot once, and that result feeds both the group bar and
 * the Keep label. Hover, expansion, paint and per-colour weights are written back into the filter,
 * so every composable here must get the same filter. Equity figures come from equityOf; without
 * stats they are left out.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.BoardBreakdown
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.withCustom
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.a11y_category_details
import com.selrefen.pokercalc.resources.board_overlap
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.custom_edit
import com.selrefen.pokercalc.resources.custom_new_short
import com.selrefen.pokercalc.resources.custom_title
import com.selrefen.pokercalc.resources.draws_title
import com.selrefen.pokercalc.resources.equity_short
import com.selrefen.pokercalc.resources.filter_colour
import com.selrefen.pokercalc.resources.filter_hint
import com.selrefen.pokercalc.resources.filter_invert_hint
import com.selrefen.pokercalc.resources.filter_mark
import com.selrefen.pokercalc.resources.filter_overlap
import com.selrefen.pokercalc.resources.filter_rest
import com.selrefen.pokercalc.resources.filter_weight
import com.selrefen.pokercalc.resources.invert_range
import com.selrefen.pokercalc.resources.keep_selected
import com.selrefen.pokercalc.resources.made_hands_title
import com.selrefen.pokercalc.resources.statistics_fact_combos_dominant
import com.selrefen.pokercalc.resources.statistics_fact_combos_pct
import com.selrefen.pokercalc.resources.statistics_fact_drawn_combos_pct
import com.selrefen.pokercalc.resources.statistics_fact_drawn_pct
import com.selrefen.pokercalc.ui.components.ControlShape
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.range.Subrange
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.range.subrangeName
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The board analysis panel: a scrolling list with the optional top content, grid and board
 * info, followed by the Clear / Invert / Keep action row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardAnalysisPanel(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown?,
    filter: BoardFilter,
    subrangeNames: List<String>,
    onKeep: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = FloplineTokens.Space.gutterPhone,
        vertical = FloplineTokens.Space.sm,
    ),
    top: (@Composable () -> Unit)? = {},
    grid: (@Composable () -> Unit)? = null,
) {
    // Map from combo index to the colour slot it is highlighted in, as the filterValues/keys use
    // below shows; its emptiness enables or disables both Clear and Keep.
    val highlighted = filter.comboColours(breakdown)
    // Per colour slot (0..3) that has selected combos: the summed kept weight and those combos.
    val kept = remember(highlighted, breakdown, range, filter.weights.toList()) {
        // Insertion order follows the loop, so slots come out in ascending order 0, 1, 2, 3; the
        // group bar's segments and rows use that order.
        val all = LinkedHashMap<Int, Pair<Double, List<Int>>>()
        for (colour in 0 until FILTER_COLOURS) {
            // The whole highlighted map is scanned once per colour slot, so a slot with no combos
            // gets no entry and no segment.
            val combos = highlighted.filterValues { it == colour }.keys.toList()
            if (combos.isNotEmpty()) {
                // keptWeight is on a 0..100 scale, so dividing by 100 gives combo weight: two
                // combos kept at 100 and 50 sum to 1.0 + 0.5 = 1.5.
                all[colour] = combos.sumOf { filter.keptWeight(range, it, colour) / 100.0 } to combos
            }
        }
        all
    }
    // Overlap count paired with the colour slots involved; the group bar shows it only when the
    // count is positive and two or more slots are involved.
    val overlaps = filter.overlaps(breakdown)
    // When no custom categories are provided here, the custom section is left out of the list.
    val custom = LocalCustomCategories.current
    // Total over every slot, shown in the Keep button label; 0.0 when nothing is kept.
    val keptWeight = kept.values.sumOf { it.first }

    Column(modifier = modifier) {
        // weight(1f) gives the list the height the action row leaves free, so the row stays
        // visible while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("board-list"),
            contentPadding = contentPadding,
        ) {
            // Top, grid, colour picker, group bar, custom categories, made hands and draws.
            boardAnalysisItems(
                breakdown, range, stats, filter, subrangeNames, kept, overlaps,
                top = { top?.invoke() }, grid = grid, customsUi = custom,
            )
        }

        // The action row: Clear and Invert at the start, Keep at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PokerTheme.colors.panel)
                .padding(
                    horizontal = FloplineTokens.Space.gutterPhone,
                    vertical = FloplineTokens.Space.sm,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while no combo is highlighted, since there would be nothing to clear.
            FrameAction(
                text = stringResource(Res.string.clear),
                onClick = filter::clear,
                modifier = Modifier.testTag("board-clear-selection"),
                enabled = highlighted.isNotEmpty(),
            )
            Spacer(Modifier.width(FloplineTokens.Space.xs))
            // The tooltip opens above the chip and repeats the hint the group bar shows while the
            // filter is inverted.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
                tooltip = {
                    PlainTooltip { Column(Modifier.testTag("board-invert-tooltip")) { InvertTooltipBody() } }
                },
                state = rememberTooltipState(),
            ) {
                // The chip's selected look mirrors filter.inverted, and each tap flips it through
                // toggleInvert.
                InkChip(
                    selected = filter.inverted,
                    onClick = filter::toggleInvert,
                    modifier = Modifier.testTag("board-invert"),
                    height = 28.dp,
                ) {
                    Text(stringResource(Res.string.invert_range), style = FloplineType.labelMd)
                }
            }
            // This weighted spacer takes the free width, which pushes Keep to the end of the row.
            Spacer(Modifier.weight(1f))
            // Enabled once any combo on the board is selected.
            InkButton(
                onClick = onKeep,
                modifier = Modifier.testTag("board-keep"),
                enabled = highlighted.isNotEmpty(),
            ) {
                // Label built from the summed kept weight, e.g. 1.5 combos kept across all colour
                // slots.
                keepSelectedLabel(keptWeight)
            }
        }
    }
}

/** The invert chip's tooltip: what an inverted filter marks. */
@Composable
private fun InvertTooltipBody() {
    // The same string the group bar uses as its hint while the filter is inverted.
    Text(stringResource(Res.string.filter_invert_hint), style = FloplineType.bodySm)
}

/**
 * Lays out a section's category rows; BoxWithConstraints is used so the content can read maxWidth
 * and pick one or two columns.
 */
@Composable
private fun CategoryColumns(
    categories: List<BoardCategory>,
    breakdown: BoardBreakdown,
    stats: RangeBreakdown?,
    filter: BoardFilter,
) {
    // The columns span the full width and are laid out from the width actually available to them.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        CategoryColumnsContent(categories, breakdown, stats, filter)
    }
}
/**
 * Equity of the given combos: summed share units over summed samples, each sample worth 2520
 * units. null without stats or when none of the combos has samples.
 */
fun equityOf(combos: IntArray, stats: RangeBreakdown?): Double? {
    // Without stats there is nothing to average, so equity is null and rows drop their equity
    // text.
    if (stats == null) return null
    // Samples and share units are summed as Long so totals over many combos don't overflow Int.
    var s = 0L; var u = 0L
    // Each combo is an index into both stats arrays; an empty array leaves s at 0 and so gives
    // null.
    for (c in combos) { s += stats.samples[c]; u += stats.shareUnits[c] }
    // The Long constant keeps the product in Long arithmetic; for example, 12600 units over 10
    // samples gives 12600 / 25200 = 0.5.
    return if (s == 0L) null else u.toDouble() / (RangeBreakdown.SHARE_UNIT * s)
}

/**
 * Picks the display name by category kind, each kind through its own naming helper.
 */
@Composable
private fun categoryName(category: BoardCategory): String = when (category) {
    is BoardCategory.Made -> madeName(category.hand)
    is BoardCategory.Draw -> drawName(category.draw)
    is BoardCategory.Sub -> strengthName(category.strength)
    is BoardCategory.Custom -> customName(category.category)
}

/** Test tag spelled `<section>-<name>` from the category's enum value; custom categories share one tag. */
private fun categoryTag(category: BoardCategory): String = when (category) {
    is BoardCategory.Made -> "made-${category.hand.name}"
    is BoardCategory.Draw -> "draw-${category.draw.name}"
    is BoardCategory.Sub -> "strength-${category.strength.name}"
    is BoardCategory.Custom -> "custom-row"
}

// ── Category line ─────────────────────────────────────────────────────────────

/**
 * One category row — swatch, label, percentage, share bar, and the
 * combo / equity summary.
 *
 * [indent] renders the row indented for sub-rows.
 * [expandable] adds a disclosure arrow that calls [onExpand]; [expanded]
 * picks its glyph.
 */
@Composable
private fun CategoryLine(
    category: BoardCategory,
    stat: CategoryStat,
    fraction: Double,
    equity: Double?,
    filter: BoardFilter,
    indent: Boolean = false,
    expandable: Boolean = false,
    expanded: Boolean = false,
    onExpand: () -> Unit = {},
    /** Shows an edit control on the row when non-null. */
    onEdit: (() -> Unit)? = null,
    /** Test tag for the row. */
    tag: String = categoryTag(category),
) {
    // CategoryLine shows one selectable category row. A tap toggles the category in the filter,
    // hover is published to the filter, and the swatch and bar take the category's colour.
    val colors = PokerTheme.colors
    // null when the category is not picked in any colour; otherwise the slot index that colours
    // the swatch and bar.
    val colour = filter.picked[category]
    // Remembered so the hover state survives recomposition and the effect below sees real enter
    // and leave changes.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Publishes this row as the filter's hovered category while the pointer is over it.
    LaunchedEffect(hovered) {
        when {
            hovered -> filter.hovered = category
            filter.hovered == category -> filter.hovered = null
        }
    }
    // Not hovered, the fill is fully transparent rather than absent, so the modifier chain stays
    // the same shape.
    val hoverFill = if (hovered) colors.ink.copy(alpha = 0.06f) else colors.paper.copy(alpha = 0f)
    // Sub-rows are pushed in by the large space token so they read as children of the made hand
    // above them.
    val indentation = if (indent) {
        Space.lg
    } else {
        0.dp
    }
    // The clickable sits before padding, so the whole padded row is the tap target; the semantics
    // below report its checkbox state to accessibility services.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row())
            .focusRing(FloplineTokens.Radius.control)
            .hoverable(interactions)
            .clickable(role = Role.Checkbox, onClick = { filter.toggle(category) })
            .background(hoverFill)
            .semantics(mergeDescendants = false) {
                // On while the category has a colour, Off otherwise; inverted picks still count as
                // On.
                toggleableState = ToggleableState(colour != null)
            }
            .padding(start = indentation, top = Space.xs, bottom = Space.xs)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Excluded swatch: outlined and struck through; picked: filled; otherwise outlined.
        val dotColour = colour?.let { filterColor(it) }
        // A pick while the filter is inverted means the colour marks combos taken out, so it is
        // drawn as excluded.
        val excluded = dotColour != null && filter.inverted
        // Three swatch looks: struck-through outline when excluded, filled with the slot colour
        // when picked, plain outline otherwise.
        val dotFill = when {
            excluded ->
                Modifier
                    .border(1.dp, colors.ink)
                    .drawBehind {
                        // One diagonal from bottom-left to top-right across the 14 dp swatch.
                        drawLine(
                            color = colors.ink,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }

            // Picked and not inverted: the swatch is filled with the slot colour.
            dotColour != null -> Modifier.background(dotColour)

            else -> Modifier.border(1.dp, colors.ink)
        }
        Box(Modifier.size(14.dp).then(dotFill))
        Spacer(Modifier.width(Space.sm))
        // The text column takes all width after the swatch and spacer, so long names wrap inside
        // it.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Names can use two lines before ellipsising; sub-rows use the smaller body
                    // style.
                    Text(
                        text = categoryName(category),
                        modifier = Modifier.weight(1f),
                        style = if (indent) {
                            FloplineType.bodySm
                        } else {
                            FloplineType.bodyMd
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Only made hands that have sub-strengths get the disclosure control; see
                    // CategoryColumnsContent.
                    if (expandable) {
                        // Accessibility label for the toggle, formatted with the category's
                        // display name.
                        val detailsLabel =
                            stringResource(Res.string.a11y_category_details, categoryName(category))
                        // A 24 dp box gives the small glyph a larger tap target; it has its own
                        // click, separate from the row's toggle.
                        Box(
                            Modifier
                                .padding(start = Space.xxs)
                                .size(24.dp)
                                .clickable(
                                    role = Role.Button,
                                    onClick = onExpand,
                                )
                                .semantics(mergeDescendants = false) {
                                    contentDescription = detailsLabel
                                    // Both actions call the same onExpand toggle; only the action
                                    // offered (collapse when open, expand when closed) changes,
                                    // and returning true reports it as handled.
                                    if (expanded) {
                                        collapse {
                                            onExpand()
                                            true
                                        }
                                    } else {
                                        expand {
                                            onExpand()
                                            true
                                        }
                                    }
                                }
                                .testTag(categoryTag(category) + "-expand"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (expanded) "▾" else "▸",
                                style = FloplineType.labelMd,
                                color = colors.muted,
                                // Decorative glyph; the enclosing box carries the semantics.
                                modifier = Modifier
                                    .clearAndSetSemantics {},
                            )
                        }
                    }
                    // Only custom category lines pass onEdit, so only they get the edit control.
                    if (onEdit != null) {
                        val editLabel = stringResource(Res.string.custom_edit)
                        // The edit control's tag comes from the row's tag, e.g. custom-2 becomes
                        // custom-2-edit.
                        Box(
                            Modifier
                                .padding(start = Space.xxs)
                                .size(24.dp)
                                .clickable(role = Role.Button, onClick = onEdit)
                                .semantics(mergeDescendants = false) { contentDescription = editLabel }
                                .testTag(tag + "-edit"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "⋯",
                                style = FloplineType.labelMd,
                                color = colors.muted,
                                modifier = Modifier
                                    .clearAndSetSemantics {},
                            )
                        }
                    }
                }
                Spacer(Modifier.width(Space.sm))
                // Share of the board's weight for this category; sub-rows use the mono style to
                // set them apart.
                Text(
                    text = formatPercent(fraction),
                    style = if (indent) {
                        FloplineType.monoMd
                    } else {
                        FloplineType.figureSm
                    },
                    textAlign = TextAlign.End,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 2 dp hairline track; the coloured fill inside it shows the same fraction as
                // the percentage text.
                Box(
                    Modifier
                        .weight(1f)
                        .height(2.dp)
                        .background(colors.hairline),
                ) {
                    // A fraction of 0.35 fills 35% of the track; a value above 1 fills it fully
                    // and a negative one fills nothing.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            // Clamped so the bar never overflows its track.
                            .fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                            // The excluded category's bar is muted.
                            .background(
                                when {
                                    // Muted for excluded, the slot colour for a plain pick, ink
                                    // when the row is not picked.
                                    excluded -> colors.muted
                                    dotColour != null -> dotColour
                                    else -> colors.ink
                                },
                            ),
                    )
                }
                Spacer(Modifier.width(Space.sm))
                // Combo count always, then " · " and equity rounded to whole percent when equity
                // is known, e.g. "12 combos · 48%".
                val summary =
                    combosText(stat.weight) +
                        (equity?.let { " · " + stringResource(Res.string.equity_short, formatPercent(it, 0)) }
                            ?: "")
                Text(
                    text = summary,
                    style = FloplineType.monoSm,
                    color = colors.muted,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * Alias of the shared spacing tokens, used by the picker and group bar helpers.
 */
private val space = FloplineTokens.Space

/** A labelled row of colour filter chips. */
@Composable
private fun ColourPicker(
    filter: BoardFilter,
    subrangeNames: List<String>,
) {
    // The muted label sits before the chips, which wrap onto more lines when the row is too
    // narrow.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.filter_colour),
            color = PokerTheme.colors.muted,
            style = FloplineType.labelMd,
        )
        Spacer(Modifier.width(space.sm))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(space.xs)) {
            ColourPickerChips(filter, subrangeNames)
        }
    }
}

/** Display name of a filter slot: the Mark filter at index 0, otherwise the subrange at index - 1. */
@Composable
fun filterName(index: Int, subrangeNames: List<String>): String =
    if (index == 0) {
        // Slot 0 is always the Mark filter; other slots use subrange names.
        stringResource(Res.string.filter_mark)
    } else {
        // Slot i maps to Subrange.entries[i - 1]: slot 2 names the second subrange; a slot past
        // the last entry would throw IndexOutOfBoundsException.
        subrangeName(Subrange.entries[index - 1], subrangeNames)
    }

// Group bar: splits the range by colour group and shows the overlap.
@Composable
private fun GroupBar(
    weights: Map<Int, Pair<Double, List<Int>>>,
    total: Double,
    stats: RangeBreakdown?,
    subrangeNames: List<String>,
    filter: BoardFilter,
    overlap: Pair<Int, List<Int>>,
) {
    // GroupBar draws a stacked bar of kept weight per colour slot against the board total, with a
    // legend, weight menus and an overlap callout.
    val c = PokerTheme.colors
    // With no board weight there is nothing to split, so the whole bar, hint included, is skipped.
    if (total <= 0.0) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(bottom = FloplineTokens.Space.sm)
            .then(
                if (weights.isEmpty()) {
                    // Tag only once there are groups to show.
                    Modifier
                } else {
                    Modifier.testTag("board-groups")
                },
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // Each slot's segment width is proportional to its kept weight; Compose rejects a weight
        // of 0, so tiny weights are floored at 0.0001.
        Row(modifier = Modifier.fillMaxWidth().height(8.dp), verticalAlignment = Alignment.Top) {
            for ((color, pair) in weights) {
                Box(
                    modifier = Modifier
                        .weight(pair.first.toFloat().coerceAtLeast(0.0001f))
                        .fillMaxHeight()
                        .background(filterColor(color)),
                )
            }
            // Weight not kept by any slot: with total 100 and kept 30 and 20 it is 50, so the bar
            // shows 30%, 20% and a 50% grey rest.
            val didNotFit = (total - weights.values.sumOf { it.first }).toFloat()
            // The threshold skips the grey segment when float residue leaves only a sliver, which
            // also avoids an illegal zero weight.
            if (didNotFit > 0.0001f) {
                Box(
                    modifier = Modifier
                        .weight(didNotFit)
                        .fillMaxHeight()
                        .background(c.hairline),
                )
            }
        }
        Spacer(Modifier.height(FloplineTokens.Space.xs))
        // Nothing selected yet: show how to use the filter, with the inverted wording when invert
        // is on.
        if (weights.isEmpty()) {
            Text(
                stringResource(if (filter.inverted) Res.string.filter_invert_hint else Res.string.filter_hint),
                color = c.muted, style = FloplineType.bodySm,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.md),
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xxs),
                content = { GroupBarContent(weights, total, stats, subrangeNames, filter, c) },
            )
            // While inverted, the legend is followed by the reminder of what an inverted filter
            // marks.
            if (filter.inverted) {
                Text(
                    stringResource(Res.string.filter_invert_hint),
                    modifier = Modifier.padding(top = FloplineTokens.Space.xxs),
                    color = c.muted, style = FloplineType.bodySm,
                )
            }
            // Overlap callout: combos that fall in two or more colour groups.
            val (overlapCount, involved) = overlap
            // A callout needs at least two slots to compare, so one involved slot shows nothing
            // even if the count is positive.
            if (overlapCount > 0 && involved.size > 1) {
                FlowRow(
                    modifier = Modifier
                        .padding(top = FloplineTokens.Space.xxs)
                        .testTag("board-overlap"),
                    horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
                    verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xxs),
                    itemVerticalAlignment = Alignment.CenterVertically,
                    content = { groupBarFlowContent(overlapCount, c, involved, filter, subrangeNames) },
                )
            }
        }
    }
}

private val Space = FloplineTokens.Space

private val WEIGHT_PRESETS = listOf(0, 10, 25, 50, 75)

/**
 * LedgerRow is a full-width clickable row with a tonal background while selected. Without a
 * testTag it applies an empty tag.
 */
@Composable
private fun LedgerRow(
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .background(
                if (selected) colors.tonal else colors.paper.copy(alpha = 0f),
                ControlShape,
            )
            .padding(horizontal = Space.xs, vertical = Space.xs)
            .testTag(testTag ?: ""),
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * WeightMenu shows a chip with the slot's current weight that opens a dropdown of weights for that
 * colour slot.
 */
@Composable
private fun WeightMenu(filter: BoardFilter, colour: Int) {
    val colors = PokerTheme.colors
    // The MutableState itself is kept alongside the delegate because weightMenuItems needs it to
    // close the menu from a menu item.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    // Weight on a 0..100 scale; any value below 100 gets the tonal background and ink text so a
    // reduced weight stands out.
    val current = filter.weights[colour]
    Box(contentAlignment = Alignment.TopStart) {
        // Clipping before clickable keeps the press ripple inside the control shape.
        Row(
            modifier = Modifier
                .heightIn(min = 28.dp)
                .clip(ControlShape)
                .clickable(role = Role.Button) { open = true }
                .background(if (current < 100) colors.tonal else colors.paper.copy(alpha = 0f))
                .padding(horizontal = Space.xs)
                .testTag("board-weight-$colour"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 75 becomes 0.75 and is shown with no decimals, followed by the dropdown arrow.
            Text(
                "${stringResource(Res.string.filter_weight, formatPercent(current / 100.0, 0))} ▾",
                color = if (current < 100) colors.ink else colors.muted,
                style = FloplineType.labelMd,
            )
        }
        // The menu opens from the Box's top-start corner, so it drops down from the chip.
        LedgerMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            // Choosing a weight writes it for this colour and closes the menu in the same click.
            weightMenuItems(colour, filter, openState, current, colors)
        }
    }
}

private val SpaceTokens = FloplineTokens.Space

/**
 * Lays out the board categories in one or two columns, depending on the available
 * width. Made hands can be expanded into their sub-strengths.
 */
@Composable
private fun BoxWithConstraintsScope.CategoryColumnsContent(
    categories: List<BoardCategory>,
    breakdown: BoardBreakdown,
    stats: RangeBreakdown?,
    filter: BoardFilter,
) {
    // Two columns from 560 dp up. Reading order goes top-down, then wraps into the next.
    val columnCount = if (maxWidth >= 560.dp) 2 else 1
    // Ceiling division: 7 categories in 2 columns gives (7 + 1) / 2 = 4 per column, so chunks of 4
    // and 3; in one column all 7 stay together.
    val perColumn = (categories.size + columnCount - 1) / columnCount
    // Top-aligned so a shorter column isn't centred against the taller one.
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpaceTokens.lg),
        verticalAlignment = Alignment.Top,
    ) {
        // chunked needs a positive size and an empty list gives perColumn 0, so it is raised to 1;
        // an empty list then yields no columns.
        categories.chunked(perColumn.coerceAtLeast(1)).forEach { chunk ->
            Column(Modifier.weight(1f)) {
                // A category without a stat in the breakdown gets no row; return@forEach moves on
                // to the next category.
                chunk.forEach { category ->
                    val stat = breakdown.stat(category) ?: return@forEach
                    // Made hands expand in place into their sub-strengths; which ones are
                    // open is kept in the filter.
                    val subs = (category as? BoardCategory.Made)?.let { breakdown.strengthsOf(it.hand) }.orEmpty()
                    // False for draws and for made hands with no entry in filter.expanded.
                    val expanded = (category as? BoardCategory.Made)?.let { filter.expanded[it.hand] } == true
                    // Keyed on expanded so the lambda writes the opposite of the current state.
                    // The cast only runs for made hands, because onExpand is only reachable when
                    // subs is non-empty.
                    val toggleExpand = remember(category, filter, expanded) {
                        {
                            (category as BoardCategory.Made).let {
                                filter.expanded[it.hand] = !expanded
                            }
                        }
                    }
                    CategoryLine(
                        category = category,
                        stat = stat,
                        fraction = breakdown.fraction(stat),
                        equity = equityOf(stat.combos, stats),
                        filter = filter,
                        expandable = subs.isNotEmpty(),
                        expanded = expanded,
                        onExpand = toggleExpand,
                    )
                    // Sub-rows follow their parent inside the same column, so an expanded hand
                    // makes only that column taller.
                    if (expanded) subs.forEach { strength ->
                        val sub = BoardCategory.Sub(strength)
                        // Sub-strengths without a stat are skipped, as for top-level rows.
                        val subStat = breakdown.stat(sub) ?: return@forEach
                        CategoryLine(
                            category = sub,
                            stat = subStat,
                            fraction = breakdown.fraction(subStat),
                            equity = equityOf(subStat.combos, stats),
                            filter = filter,
                            indent = true,
                        )
                    }
                }
            }
        }
        // When all categories fit into one chunk, a weighted spacer stands in for the
        // empty second column so the first one keeps half the width.
        if (columnCount == 2 && categories.size <= perColumn) {
            // Only when there are 0 or 1 categories: with 1 category perColumn is 1, one chunk
            // fills the first column and this spacer holds the second half.
            Spacer(Modifier.weight(1f))
        }
    }
}

private val spaceTokens = FloplineTokens.Space

// Marks a category row as selected while it carries a filter colour.
private fun categorySelected(colour: Int?, semantics: SemanticsPropertyReceiver) {
                // Sets selected on the given semantics receiver; it is true exactly when a colour
                // is present.
                semantics.selected = colour != null
            }

// Crosses out a category row with two diagonal ink lines.
private fun drawCategoryRules(colors: PokerColors, drawScope: DrawScope) {
                // Draws both diagonals as 1.5 dp ink lines, corner to corner, forming an X over
                // the draw area.
                with(drawScope) {
                    val ink = colors.ink
                    val stroke = 1.5.dp.toPx()
                    drawLine(ink, Offset.Zero, Offset(size.width, size.height),
                        strokeWidth = stroke)
                    drawLine(ink, Offset(size.width, 0f), Offset(0f, size.height),
                        strokeWidth = stroke)
                }
            }

// Describes the details toggle and exposes the matching expand or collapse action.
private fun categoryDetailsSemantics(detailsLabel: String, expanded: Boolean, onExpand: () -> Unit, semantics: SemanticsPropertyReceiver) {
                // Same pattern as the inline semantics in CategoryLine: one label, and either a
                // collapse or an expand action, each toggling through onExpand.
                semantics.contentDescription = detailsLabel
                if (expanded) {
                    semantics.collapse {
                        onExpand()
                        true
                    }
                } else {
                    semantics.expand {
                        onExpand()
                        true
                    }
                }
            }

// Clears the semantics of the details toggle's children; nothing is set in their place.
private fun clearSemanticsForDetails(semantics: SemanticsPropertyReceiver) { }

private fun categoryEditSemantics(editLabel: String, semantics: SemanticsPropertyReceiver) {
                // Sets only the edit control's accessibility label.
                semantics.contentDescription = editLabel
            }

// Clears the semantics of the edit button's children; nothing is set in their place.
private fun clearSemanticsForEdit(semantics: SemanticsPropertyReceiver) { }

// One chip per filter colour; tapping a chip makes it the filter's paint.
@Composable
private fun FlowRowScope.ColourPickerChips(filter: BoardFilter, subrangeNames: List<String>) {
    // One chip per colour slot, in slot order; the selected chip is the filter's current paint.
    for (i in 0 until FILTER_COLOURS) {
        // Arguments are positional: selected, onClick, modifier, height.
        InkChip(
            filter.paint == i,
            remember(filter, i) { { filter.paint = i } },
            Modifier.testTag("filter-colour-$i"),
            28.dp,
        ) {
            // A 10 dp swatch of the slot colour before its name.
            Box(Modifier.size(10.dp).background(filterColor(i)))
            Spacer(Modifier.width(spaceTokens.xs))
            Text(filterName(i, subrangeNames), style = FloplineType.labelMd)
        }
    }
}


// GroupBar content: one row per filter group with its share, combo count,
// equity and weight menu, plus a row for the part of the range left over.
@Composable
private fun FlowRowScope.GroupBarContent(
    weights: Map<Int, Pair<Double, List<Int>>>,
    total: Double,
    stats: RangeBreakdown?,
    subrangeNames: List<String>,
    filter: BoardFilter,
    colors: PokerColors,
) {
    // Entries come in ascending slot order from the map built in BoardAnalysisPanel.
    weights.forEach { (colour, w) ->
        val combos = w.second.toIntArray()
        // Equity over just this slot's combos, or null without stats.
        val eq = equityOf(combos, stats)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(filterColor(colour)))
            Spacer(Modifier.width(space.xs))
            val name = filterName(colour, subrangeNames)
            // Share of the whole board: 12 kept weight of a 48 total shows 25%.
            val weight = formatPercent(w.first / total, 0)
            // The combo count is the kept weight, so reduced slot weights show fractional combos.
            val comboLabel = combosText(w.first)
            val eqLabel = eq?.let { " · " + stringResource(Res.string.equity_short, formatPercent(it, 0)) }.orEmpty()
            Text(text = "$name $weight · $comboLabel$eqLabel", style = FloplineType.monoSm)
            Spacer(Modifier.width(space.xxs))
            WeightMenu(filter = filter, colour = colour)
        }
    }
    // Same remainder as the grey segment in GroupBar, shown as a share with the rest label.
    val rest = total - weights.values.sumOf { it.first }
    // Tiny positive float residue would otherwise show a 0% rest row.
    if (rest > 1e-9) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = 28.dp)) {
            Box(Modifier.size(8.dp).background(colors.hairline))
            Spacer(Modifier.width(space.xs))
            val restText = formatPercent(rest / total, 0)
            Text(
                text = "${stringResource(Res.string.filter_rest)} $restText",
                style = FloplineType.monoSm,
                color = colors.muted,
            )
        }
    }
}


/** Overlap row of the group bar: one chip per involved subrange; tapping a chip raises it to the top. */
@Composable
private fun FlowRowScope.groupBarFlowContent(
    count: Int,
    colors: PokerColors,
    involved: List<Int>,
    filter: BoardFilter,
    subrangeNames: List<String>,
) {
    // FlowRowScope is the receiver so the label and chips flow and wrap together.
    Text(
        stringResource(Res.string.filter_overlap, count),
        style = FloplineType.bodySm,
        color = colors.muted,
    )
    // The first involved slot is drawn as selected; tapping any chip calls filter.raise with that
    // slot.
    involved.forEach { c ->
        InkChip(
            selected = c == involved.first(),
            onClick = remember(filter, c) { { filter.raise(c) } },
            modifier = Modifier.testTag("board-top-$c"),
            height = 28.dp,
        ) {
            Box(Modifier.size(8.dp).background(filterColor(c)))
            Spacer(Modifier.width(space.xs))
            Text(filterName(c, subrangeNames), style = FloplineType.labelMd)
        }
    }
}

/** Items of the weight dropdown; picking one closes the menu and sets the subrange's weight. */
@Composable
private fun ColumnScope.weightMenuItems(
    colour: Int,
    filter: BoardFilter,
    open: MutableState<Boolean>,
    weight: Int,
    colors: PokerColors,
) {
    // Each item is shown as a whole percent, e.g. 50 becomes "50%", and tagged
    // board-weight-<colour>-<weight>.
    FILTER_WEIGHTS.forEach { w ->
        DropdownMenuItem(
            text = { Text(formatPercent(w / 100.0, 0), style = FloplineType.monoMd) },
            modifier = Modifier.testTag("board-weight-$colour-$w"),
            onClick = remember(filter, colour, w) {
                {
                    // Closing before writing lets one click both dismiss the menu and set the
                    // weight.
                    open.value = false
                    filter.weights[colour] = w
                }
            },
            leadingIcon = {
                if (w == weight) {
                    // Only the item equal to the current weight gets the check mark.
                    LineIconView(
                        LineIcon.CHECK,
                        colors.ink,
                        Modifier.size(14.dp),
                    )
                } else {
                    // Same-size blank in place of the icon keeps all item labels aligned.
                    Spacer(Modifier.size(14.dp))
                }
            },
        )
    }
}

/** Combo count and board share of one custom category, or null when it has no stat. */
@Composable
private fun customSectionLabel(
    breakdown: BoardBreakdown,
    range: HandRange,
    c: CustomCategory,
): String? {
    // Computes the stat for this single custom category over the range; without one the dialog
    // gets no label.
    val stat = breakdown.withCustom(listOf(c), range).custom[c] ?: return null
    // For example 6 combos over a 0.125 board share reads "6 combos · 13%" (rounded to whole
    // percent).
    return "${combosText(stat.weight)} · ${formatPercent(breakdown.fraction(stat), 0)}"
}

private fun saveNewCategory(customs: CustomCategoriesUi, category: CustomCategory) {
    // A null index asks the caller to add the category as a new entry.
    customs.onSave(null, category)
}

private fun saveCategoryAt(customs: CustomCategoriesUi, i: Int, category: CustomCategory) {
    // An index asks the caller to store the category at that position in customs.list.
    customs.onSave(i, category)
}

// Header action of the custom section: starts adding a new custom category.
@Composable
private fun RowScope.customNewAction(adding: MutableState<Boolean>) {
    // Sets the adding flag, which CustomSection reads to show the new-category dialog.
    FrameAction(
        stringResource(Res.string.custom_new_short),
        remember { { adding.value = true } },
        Modifier.testTag("custom-new")
    )
}

/**
 * Stores the index of the line being edited; CustomSection opens the matching dialog.
 */
private fun startEditing(index: Int, editing: MutableState<Int?>) { editing.value = index }

// One line per custom category; clicking a line opens it for editing.
@Composable
private fun ColumnScope.customCategoryLines(
    customs: CustomCategoriesUi,
    breakdown: BoardBreakdown,
    villainStats: RangeBreakdown?,
    filter: BoardFilter,
    editing: MutableState<Int?>,
) {
    // The index is the line's position in customs.list and is what edit, save and delete use.
    customs.list.forEachIndexed { i, c ->
        val cat = BoardCategory.Custom(c)
        // A category with no stat still gets a line, shown as zero combos, so it can be edited or
        // deleted.
        val stat = breakdown.stat(cat) ?: CategoryStat(IntArray(0), 0.0)
        // Tagged custom-<index> so each line is distinct, unlike categoryTag's shared custom-row.
        CategoryLine(
            category = cat,
            stat = stat,
            fraction = breakdown.fraction(stat),
            equity = equityOf(stat.combos, villainStats),
            filter = filter,
            onEdit = remember(i) { { startEditing(i, editing) } },
            tag = "custom-$i",
        )
    }
}

// Index of the first of Made, Draw, Sub, Custom at or after `restart` that `value` is;
// -1 for null, 4 when none matches.
private fun firstCategoryTypeMatch(value: Any?, restart: Int): Int {
    // Checks run in order; a Draw with restart 0 gives 1, but with restart 2 the Draw check is
    // skipped and 4 comes back.
    if (value == null) return -1
    if (restart <= 0 && value is BoardCategory.Made) {
        return 0
    }
    if (restart <= 1 && value is BoardCategory.Draw) {
        return 1
    }
    if (restart <= 2 && value is BoardCategory.Sub) {
        return 2
    }
    if (restart <= 3 && value is BoardCategory.Custom) {
        return 3
    }
    return 4
}

/**
 * Same ordered checks and results as firstCategoryTypeMatch: -1 for null, 0 to 3 by kind at or
 * after restart, 4 otherwise.
 */
private fun secondCategoryTypeMatch(value: Any?, restart: Int): Int {
    if (value == null) return -1
    if (restart <= 0 && value is BoardCategory.Made) {
        return 0
    }
    if (restart <= 1 && value is BoardCategory.Draw) {
        return 1
    }
    if (restart <= 2 && value is BoardCategory.Sub) {
        return 2
    }
    if (restart <= 3 && value is BoardCategory.Custom) {
        return 3
    }
    return 4
}

/**
 * The custom categories section: one line per category, a new-category action, and the dialogs
 * for adding and editing (each line's edit control opens its dialog).
 */
@Composable
private fun CustomSection(customs: CustomCategoriesUi, breakdown: BoardBreakdown, range: HandRange, stats: RangeBreakdown?, filter: BoardFilter) {
    // Index into customs.list of the category being edited; null means no edit dialog.
    val editing = remember { mutableStateOf<Int?>(null) }
    val adding = remember { mutableStateOf(false) }
    // Label function the dialog uses to show combos and share for the category it edits.
    val count: @Composable (CustomCategory) -> String? = { cat -> customSectionLabel(breakdown, range, cat) }
    // A new category has no original and no delete action; dismissing clears the adding flag.
    if (adding.value) CustomCategoryDialog(null, count, { saveNewCategory(customs, it) }, null, { adding.value = false })
    // getOrNull means an index that no longer exists in the list, e.g. after a delete, opens no
    // dialog.
    editing.value?.let { i -> customs.list.getOrNull(i)?.let { orig ->
        CustomCategoryDialog(orig, count, { saveCategoryAt(customs, i, it) }, { customs.onDelete(i) }, { editing.value = null })
    } }
    // The header action starts a new category; the body lists existing ones.
    LedgerSection(stringResource(Res.string.custom_title), actions = { customNewAction(adding) }) {
        customCategoryLines(customs, breakdown, stats, filter, editing)
    }
}

// Items of the board analysis list: header, optional grid, colour picker, group bar,
// optional custom categories, made hands and, when there are any, draws.
private fun LazyListScope.boardAnalysisItems(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown?,
    filter: BoardFilter,
    subrangeNames: List<String>,
    weights: Map<Int, Pair<Double, List<Int>>>,
    overlap: Pair<Int, List<Int>>,
    top: @Composable () -> Unit,
    grid: (@Composable () -> Unit)?,
    customsUi: CustomCategoriesUi?,
) {
    // The top slot is always added as an item, even when the caller's top content is null and
    // draws nothing.
    item { top() }
    if (grid != null) item { grid() }
    item { ColourPicker(filter, subrangeNames) }
    // The group bar gets the per-slot sums from BoardAnalysisPanel and the board's total weight.
    item {
        GroupBar(
            weights,
            breakdown.totalWeight,
            stats,
            subrangeNames,
            filter,
            overlap,
        )
    }
    // Shown only when custom categories are provided.
    if (customsUi != null) {
        item {
            CustomSection(
                customs = customsUi,
                breakdown = breakdown,
                range = range,
                stats = stats,
                filter = filter,
            )
        }
    }
    item {
        LedgerSection(stringResource(Res.string.made_hands_title)) {
            // Made hands follow the order of breakdown.made's keys and are mapped to the shared
            // BoardCategory type.
            CategoryColumns(
                breakdown.made.keys.map<MadeHand, BoardCategory> { BoardCategory.Made(it) },
                breakdown,
                stats,
                filter,
            )
        }
    }
    // The draws section is left out entirely when the board has no draws.
    if (breakdown.draws.isNotEmpty()) {
        item {
            LedgerSection(stringResource(Res.string.draws_title)) {
                CategoryColumns(
                    breakdown.draws.keys.map<DrawType, BoardCategory> { BoardCategory.Draw(it) },
                    breakdown,
                    stats,
                    filter,
                )
            }
        }
    }
}

/**
 * Formats the kept total as combos for the Keep button text.
 */
@Composable
private fun RowScope.keepSelectedLabel(keptWeight: Double) =
    Text(stringResource(Res.string.keep_selected, combosText(keptWeight)))

/**
 * Passes every argument through to BoardAnalysisPanel in the same order; top is non-null here.
 */
@Composable
private fun rerunBoardAnalysisPanel(
    breakdown: BoardBreakdown,
    range: HandRange,
    stats: RangeBreakdown?,
    filter: BoardFilter,
    subrangeNames: List<String>,
    onKeep: () -> Unit,
    modifier: Modifier,
    contentPadding: PaddingValues,
    top: @Composable (() -> Unit),
    grid: (@Composable (() -> Unit))?,
) = BoardAnalysisPanel(breakdown, range, stats, filter, subrangeNames, onKeep, modifier,
    contentPadding, top, grid)
