package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.CategoryStat
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.a11y_category_details
import com.selrefen.pokercalc.resources.custom_edit
import com.selrefen.pokercalc.resources.equity_short
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space_2 = FloplineTokens.Space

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
    val colors = PokerTheme.colors
    val colour = filter.picked[category]
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Publishes this row as the filter's hovered category while the pointer is over it.
    LaunchedEffect(hovered) {
        when {
            hovered -> filter.hovered = category
            // Clears the shared hover only if this row still owns it, so a row the pointer has
            // already moved onto keeps its claim when this row's effect runs afterwards.
            filter.hovered == category -> filter.hovered = null
        }
    }
    // When not hovered the fill is fully transparent, so nothing is painted over the row.
    val hoverFill = if (hovered) colors.ink.copy(alpha = 0.06f) else colors.paper.copy(alpha = 0f)
    // A sub-row shifts its whole content, swatch included, by the large spacing step.
    val indentation = if (indent) {
        Space_2.lg
    } else {
        0.dp
    }
    // A click anywhere else on the row toggles the category in the filter. Hover comes from the
    // same interaction source that drives the effect above.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row())
            .focusRing(FloplineTokens.Radius.control)
            .hoverable(interactions)
            .clickable(role = Role.Checkbox, onClick = { filter.toggle(category) })
            .background(hoverFill)
            .semantics(mergeDescendants = false) {
                // The checked state follows only whether the category has a picked colour,
                // whatever the inversion.
                toggleableState = ToggleableState(colour != null)
            }
            .padding(start = indentation, top = Space_2.xs, bottom = Space_2.xs)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Excluded swatch: outlined and struck through; picked: filled; otherwise outlined.
        val dotColour = colour?.let { filterColor(it) }
        // Under an inverted filter a picked category counts as excluded, so its swatch becomes
        // outlined and struck through and its bar turns muted.
        val excluded = dotColour != null && filter.inverted
        val dotFill = when {
            excluded ->
                Modifier
                    .border(1.dp, colors.ink)
                    .drawBehind {
                        // Diagonal from bottom-left to top-right across the swatch, 1 dp wide to
                        // match the border.
                        drawLine(
                            color = colors.ink,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }

            dotColour != null -> Modifier.background(dotColour)

            else -> Modifier.border(1.dp, colors.ink)
        }
        Box(Modifier.size(14.dp).then(dotFill))
        Spacer(Modifier.width(Space_2.sm))
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name takes the remaining width and wraps to at most two lines before
                    // ellipsizing, so the controls and the percentage keep their space.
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
                    if (expandable) {
                        val detailsLabel =
                            stringResource(Res.string.a11y_category_details, categoryName(category))
                        // A separate 24 dp target whose own clickable takes the tap, so opening
                        // details does not also toggle the row's filter.
                        Box(
                            Modifier
                                .padding(start = Space_2.xxs)
                                .size(24.dp)
                                .clickable(
                                    role = Role.Button,
                                    onClick = onExpand,
                                )
                                .semantics(mergeDescendants = false) {
                                    contentDescription = detailsLabel
                                    // The announced action matches the current state, collapse
                                    // when expanded and expand otherwise. Both run the same
                                    // onExpand, so it must flip the state for the action to hold.
                                    // Returning true reports the action as handled.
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
                    // The edit control appears only when a handler is given. Its tag derives from
                    // the row tag, while the expand control's tag derives from the category.
                    if (onEdit != null) {
                        val editLabel = stringResource(Res.string.custom_edit)
                        Box(
                            Modifier
                                .padding(start = Space_2.xxs)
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
                Spacer(Modifier.width(Space_2.sm))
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
                Box(
                    Modifier
                        .weight(1f)
                        .height(2.dp)
                        .background(colors.hairline),
                ) {
                    // A fraction of 1.3 fills the whole track and -0.1 draws nothing, while the
                    // percentage text above still shows the unclamped value.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            // Clamped so the bar never overflows its track.
                            .fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                            // The excluded category's bar is muted.
                            .background(
                                when {
                                    excluded -> colors.muted
                                    dotColour != null -> dotColour
                                    else -> colors.ink
                                },
                            ),
                    )
                }
                Spacer(Modifier.width(Space_2.sm))
                // Equity is added after a " · " separator only when it is non-null. With null
                // equity the summary is the combo text alone.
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
