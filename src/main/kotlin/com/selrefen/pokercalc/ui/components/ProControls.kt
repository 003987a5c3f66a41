package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp
import com.selrefen.pokercalc.ui.theme.sectionLabelStyle
import kotlin.ranges.ClosedFloatingPointRange

/**
 * A flat segmented control. Hard angles, 1dp rule, no rounded pill.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tags: List<String>? = null,
    // The visual height of each segment. It may grow to fit the text, and the
    // touch target is never below Sizes.target.
    height: Dp = Sizes.segment,
    textStyle: TextStyle = FloplineType.labelLg,
) {
    val c = PokerTheme.colors
    val density = LocalDensity.current
    // Grow the band rather than clip the label: it is at least the line
    // height plus 12dp.
    val lineHeight = textStyle.lineHeight.let {
        // A line height that is not in sp (unspecified or em) counts as zero here, so the frame
        // falls back to the `height` parameter.
        if (it.isSp) with(density) { it.toDp() } else 0.dp
    }
    // The band is never shorter than the text's line height plus 12dp, so a large font scale grows
    // it instead of clipping. For example, a 24dp line height against a 32dp height gives a 36dp
    // frame.
    val frame = maxOf(height, lineHeight + 12.dp)
    // The row is laid out at this touch height. The ruled band of height `frame` is centred inside
    // it by the drawing code below.
    val target = maxOf(frame, Sizes.target)
    // A roving tabindex: only the active segment takes focus, and the arrow
    // keys move it through the ring like a menu.
    val requesters = remember(options.size) { List(options.size) { FocusRequester() } }
    // Move focus only when the move came from the keyboard; a pointer tap also
    // changes `selected`. The key handler raises the flag and the effect
    // lowers it along with the move.
    var focusFollows by remember { mutableStateOf(false) }
    LaunchedEffect(selected) {
        // `getOrNull` skips the move when `selected` is outside the options. `runCatching` keeps a
        // failed focus request from ending the effect with an exception.
        if (focusFollows) runCatching { requesters.getOrNull(selected)?.requestFocus() }
        // The flag is cleared whether or not focus moved, so a later pointer-driven change to
        // `selected` does not pull focus.
        focusFollows = false
    }
    Row(
        modifier = modifier
            .height(target)
            // Roving focus: arrow keys move the selection (ARIA segmented
            // control). KeyDown only — acting on Up too double-moves.
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Inside the handler, this index shadows the row-height `target` above.
                val target = when (event.key) {
                    Key.DirectionLeft -> selected - 1
                    Key.DirectionRight -> selected + 1
                    else -> return@onKeyEvent false
                }
                // At the first or last segment there is no wrap: the move is dropped.
                if (target in options.indices) {
                    focusFollows = true
                    onSelect(target)
                }
                // Left and right are consumed even at an edge, so focus stays inside the control
                // rather than going to a neighbour.
                true
            }
            // The outline covers the ruled band only, not the taller touch target.
            .drawWithContent {
                drawContent()
                // This centres the band in the taller row. For example, a 48dp row with a 36dp
                // frame gives a top of 6dp.
                val top = (size.height - frame.toPx()) / 2f
                // The stroke is centred on its path, so the rectangle is inset by half the width
                // on every side. That keeps the whole 1dp line inside the row bounds.
                val w = 1.dp.toPx()
                drawRect(
                    color = c.ink,
                    topLeft = Offset(w / 2f, top + w / 2f),
                    size = Size(size.width - w, frame.toPx() - w),
                    style = Stroke(width = w),
                )
            },
    ) {
        options.forEachIndexed { i, label ->
            val isSelected = i == selected
            // When `selected` is not a valid index, every segment may take focus, so the control
            // stays reachable from the keyboard.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .drawBehind {
                        // Draw in the ruled band — centred — not in the
                        // touch-padded box that fills the slot, so the fill
                        // always matches the outline.
                        val top = (size.height - frame.toPx()) / 2f
                        if (isSelected) {
                            drawRect(c.selected, topLeft = Offset(0f, top), size = Size(size.width, frame.toPx()))
                        }
                        // Each segment after the first draws a 1dp divider on its left edge. The
                        // first segment's left edge is already covered by the outer outline.
                        if (i > 0) {
                            drawRect(
                                c.ink,
                                topLeft = Offset(0f, top),
                                size = Size(1.dp.toPx(), frame.toPx()),
                            )
                        }
                    }
                    .focusRequester(requesters[i])
                    // Only the active segment is reachable; arrows move within.
                    .focusProperties { canFocus = isSelected || selected !in options.indices }
                    .focusRing()
                    .clickable(role = Role.Tab) { onSelect(i) }
                    .semantics { this.selected = isSelected }
                    .then(tags?.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier)
                    // Horizontal padding only.
                    .padding(horizontal = FloplineTokens.Space.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (isSelected) c.onSelected else c.muted,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    // Step the font down rather than clip a label that is
                    // wider than its segment.
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = fixedSp(8.dp),
                        maxFontSize = textStyle.fontSize,
                    ),
                    style = textStyle,
                )
            }
        }
    }
}

/** A small section heading. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        // Never wrap.
        text = text,
        modifier = modifier,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = sectionLabelStyle(),
    )
}

/**
 * A disclosure row: `[label] … summary [chevron]`.
 */
@Composable
fun ExpandableRow(
    title: String,
    summary: String?,
    expanded: Boolean,
    onToggle: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // A click and the semantic expand/collapse action both call `onToggle`. The caller owns the
    // `expanded` state and must flip it there.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FloplineTokens.Space.rowTouch)
            .focusRing()
            .clickable(onClick = onToggle)
            .semantics {
                // Say WHICH state, and which direction the action goes — a
                // screen-reader user needs more than "button, clickable".
                if (expanded) collapse { onToggle(); true } else expand { onToggle(); true }
            }
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = FloplineType.labelLg,
            modifier = Modifier.weight(1f),
        )
        if (summary != null) {
            Text(
                text = summary,
                style = FloplineType.monoMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(FloplineTokens.Space.sm))
        }
        // The chevron is turned 90° when expanded, to show the open state.
        LineIconView(
            LineIcon.CHEVRON,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .size(12.dp)
                .rotate(if (expanded) 90f else 0f),
        )
    }
}

/**
 * An icon-only action with a plain-text tooltip; the label is also its
 * content description.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // The same label fills the tooltip and the button's content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip(shape = RectangleShape) { Text(label) } },
        state = rememberTooltipState(),
    ) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.focusRing().semantics { contentDescription = label },
        ) { icon() }
    }
}

// -- Slider ------------------------------------------------------------------

@Composable
fun proSliderColors(): SliderColors = PokerTheme.colors.let {
    SliderDefaults.colors(
        thumbColor = it.ink,
        activeTrackColor = it.ink,
        activeTickColor = it.paper,
        inactiveTrackColor = it.ink,
        inactiveTickColor = it.muted,
    )
}

/**
 * A flat slider: a ruled track with a thin rectangular thumb.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val c = PokerTheme.colors
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = proSliderColors(),
        thumb = {
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = 22.dp)
                    .background(c.ink),
            )
        },
        track = { state ->
            // Read value/valueRange inside drawBehind so the fill follows the
            // current slider state.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .drawBehind {
                        val vr = state.valueRange
                        val span = vr.endInclusive - vr.start
                        // An empty range (start equals end) gives a fill of zero instead of
                        // dividing by zero. Values outside the range are clamped. For example, the
                        // range 0..10 with value 2.5 gives 0.25, so the fill covers a quarter of
                        // the width.
                        val fraction = if (span == 0f) 0f else ((state.value - vr.start) / span).coerceIn(0f, 1f)
                        // A 2dp rail is centred in the 6dp track: (6 − 2) / 2 puts its top at 2dp.
                        val railH = 2.dp.toPx()
                        drawRect(
                            color = c.ink,
                            topLeft = Offset(0f, (size.height - railH) / 2f),
                            size = Size(size.width, railH),
                        )
                        // The filled part spans the full 6dp track height, from the left edge out
                        // to the current fraction, drawn over the rail.
                        drawRect(
                            color = c.ink,
                            topLeft = Offset.Zero,
                            size = Size(size.width * fraction, size.height),
                        )
                    },
            )
        },
    )
}
