/*
 * Square-cornered Compose components for sections, rules, buttons, a text field, a menu, a sheet,
 * a dialog and a chip. Colors come from PokerTheme.colors and spacing from FloplineTokens.Space.
 * The Material3 wrappers force RectangleShape and zero tonal elevation, and the hand-built pieces
 * draw 1dp ink borders or rules in drawBehind. Buttons, actions and the chip chain focusRing, and
 * most of them add a minimum height from Sizes. The components share no state; LedgerField's
 * remembered interaction source is the only held state, and it sets its underline width.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * Shared building blocks for the Ledger direction: square-cornered ink rules,
 * frames and controls on paper.
 */

private val space = FloplineTokens.Space

/**
 * One ledger section: the label sits on a leading rule (1dp ink, 4dp accent
 * when [highlighted]), followed by optional right-aligned [actions] and the body.
 */
@Composable
fun LedgerSection(
    label: String?,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    compact: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // drawBehind comes before padding, so the rule is painted along the top edge of the section's
    // full bounds, and the top padding lies under the rule rather than above it.
    val colors = PokerTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The rule is a full-width rect at y = 0, because size.copy changes only the
                // height. At density 2, a highlighted section gets an 8px accent band and a plain
                // one gets a 2px ink line.
                val rulePx = (if (highlighted) 4.dp else 1.dp).toPx()
                drawRect(color = if (highlighted) colors.accent else colors.ink, size = size.copy(height = rulePx))
            }
            .padding(
                top = if (compact) space.xs else space.sectionTop,
                bottom = if (compact) space.xs else space.sectionBottom,
            ),
    ) {
        // With a null label there is no header row, so actions are never composed even when
        // supplied, and content starts right after the top padding.
        if (label != null) {
            // weight(1f) on the label takes all width left over after actions, which pushes the
            // actions to the trailing edge. The 24dp minimum keeps header height steady whether or
            // not actions are present.
            Row(Modifier.fillMaxWidth().heightIn(min = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionLabel(label, Modifier.weight(1f))
                actions()
            }
            // Compact sections drop this gap as well as shrinking their padding to xs, so the body
            // sits directly under the header row.
            if (!compact) Spacer(Modifier.height(space.sm))
        }
        content()
    }
}

/** The quiet in-content divider: 1dp hairline, full width of the column. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then full width and 1dp height, so callers can inset
    // the hairline with padding but cannot override its thickness.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(PokerTheme.colors.hairline))
}

/** A solid ink rule — 1dp — horizontal by default, or vertical. */
@Composable
fun InkRule(modifier: Modifier = Modifier, vertical: Boolean = false) {
    val ink = PokerTheme.colors.ink
    // A vertical rule takes the parent's full height at 1dp wide, and a horizontal one takes full
    // width at 1dp tall. The caller's modifier always comes first in either chain.
    val rule = if (vertical) modifier.fillMaxHeight().width(1.dp) else modifier.fillMaxWidth().height(1.dp)
    Box(modifier = rule.background(ink))
}

/** A marker-highlight wash behind a local summary band. */
fun Modifier.highlighter(on: Boolean, color: Color): Modifier =
    if (on) background(color).padding(horizontal = space.xs) else this

/** The primary action: filled primary color, sharp edge. */
@Composable
fun InkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = space.lg),
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // Only the enabled container and content colors are set. Disabled colors keep the
    // ButtonDefaults values.
    Button(
        onClick = onClick,
        modifier = modifier
            .focusRing()
            .heightIn(min = Sizes.control),
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/** The secondary action: 1dp ink outline on transparent, still sharp-edged. */
@Composable
fun OutlineButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = space.md),
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // The content color is set only for the enabled state. The border is switched by hand from ink
    // to hairline when disabled, because BorderStroke does not react to enabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .focusRing()
            .heightIn(min = Sizes.control),
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.ink),
        border = BorderStroke(1.dp, if (enabled) colors.ink else colors.hairline),
        contentPadding = contentPadding,
        content = content,
    )
}

/** A secondary action drawn as a bordered rectangle rather than a loose button. */
@Composable
fun FrameAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) {
    val ink = PokerTheme.colors.ink
    // The order matters: the minimum touch size and height are applied first, then the border is
    // drawn on those bounds, then clickable covers the same area. Padding comes last, so it lies
    // inside the click target.
    Row(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .heightIn(min = Sizes.segment)
            .focusRing()
            .border(1.dp, ink, RectangleShape)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = space.md, vertical = space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot is placed right before the text with no spacer; any gap must come from
        // the slot's own content.
        leading?.invoke()
        // Keep trailing arrow glyphs attached to their word and allow line breaks after hyphens.
        val softened = text
            .replace(" \u203a", "\u00a0\u203a")
            .replace(" \u25be", "\u00a0\u25be")
            .replace("-", "-\u200b")
        // For example, "Street ›" becomes "Street", a no-break space and "›", and "all-in" becomes
        // "all-", a zero-width space and "in". A glyph without a space before it is left as is,
        // and every hyphen gains one extra character.
        Text(text = softened, style = FloplineType.labelLg, color = ink, maxLines = 3)
    }
}

/** The tertiary inline action: ink text with an underline. */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
) {
    // Unlike the other actions, no Sizes minimum height is added here, so height comes from
    // TextButton's own defaults and the xs horizontal padding.
    TextButton(
        onClick = onClick,
        modifier = modifier.focusRing(),
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.textButtonColors(contentColor = PokerTheme.colors.ink),
        contentPadding = PaddingValues(horizontal = space.xs),
    ) {
        leading?.invoke()
        // No color is given, so the text takes the ink content color that textButtonColors
        // supplies. The underline is added by copying labelLg, not through a separate modifier.
        Text(text = text, style = FloplineType.labelLg.copy(textDecoration = TextDecoration.Underline), maxLines = 2)
    }
}

/**
 * The ledger text field: no four-sided box — an optional label over an
 * underline that thickens when focused and turns negative on error.
 */
@Composable
fun LedgerField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String?,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = FloplineType.monoField,
    singleLine: Boolean = true,
    minLines: Int = 1,
    error: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    fieldModifier: Modifier = Modifier,
) {
    val colors = PokerTheme.colors
    // The same interaction source is passed to BasicTextField, so collecting its focus state here
    // follows the field's real focus. It is remembered so the source survives recomposition.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Any non-null error turns the underline negative, whatever its text.
    val line = if (error != null) colors.negative else colors.ink
    Column(modifier = modifier) {
        if (label != null) {
            Text(label, style = FloplineType.sectionLabel, color = colors.muted, maxLines = 2)
            Spacer(Modifier.height(space.xs))
        }
        // decorationBox only renders the inner field, so there is no placeholder or inner label;
        // the label is the separate Text above.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier
                .fillMaxWidth()
                .heightIn(min = Sizes.control)
                .drawBehind {
                    // The line is anchored to the bottom edge. For a 96px-tall field at density 2,
                    // focus gives a 4px line from y = 92, and unfocused gives 2px from y = 94.
                    // Because drawBehind sits before the vertical padding, the line lies below the
                    // padded text area.
                    val lineWidth = (if (focused) 2.dp else 1.dp).toPx()
                    drawRect(
                        color = line,
                        topLeft = Offset(0f, size.height - lineWidth),
                        size = size.copy(height = lineWidth),
                    )
                }
                .padding(vertical = space.sm),
            textStyle = textStyle.copy(color = colors.ink),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            minLines = minLines,
            interactionSource = source,
            cursorBrush = SolidColor(colors.ink),
            decorationBox = { innerTextField -> innerTextField() },
        )
        // The error message sits below the underline, separated by an xs gap, and uses the same
        // negative color as the line.
        if (error != null) {
            Spacer(Modifier.height(space.xs))
            Text(error, style = FloplineType.bodySm, color = colors.negative)
        }
    }
}

/** A thin 1dp square outline in [color]. */
fun Modifier.inkFrame(color: Color): Modifier = this.border(1.dp, color, RectangleShape)

/** A pulldown menu: hard surface, 1dp ink border, no elevation or radius. */
@Composable
fun LedgerMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // The container color comes from MaterialTheme's surfaceContainer rather than PokerTheme, and
    // both elevations are zeroed, so only the ink border separates the menu from what is behind
    // it.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = RectangleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.ink),
        content = content,
    )
}

/** A bottom sheet: square top plane, ink rule, no drag handle. */
@Composable
fun LedgerSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // The default sheetState skips the partially expanded stop, so the sheet opens fully.
    // dragHandle = null removes the handle slot entirely.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RectangleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        scrimColor = MaterialTheme.colorScheme.scrim,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The 2dp rule is drawn inside the sheet's content column at its top edge, and
                    // the lg top padding keeps content below it.
                    drawRect(
                        color = colors.ink,
                        size = size.copy(height = 2.dp.toPx()),
                    )
                }
                .padding(top = space.lg),
            content = content,
        )
    }
}

/** A dialog: square plane with a 1dp ink frame, no radius or elevation. */
@Composable
fun LedgerDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    val colors = PokerTheme.colors
    // The border is added after the caller's modifier, on the dialog's outer bounds. Since the
    // dialog's shape is also RectangleShape, the frame matches its edges.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.border(1.dp, colors.ink, RectangleShape),
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RectangleShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
    )
}

/**
 * A bordered ledger chip. When selected it fills with the selected color and
 * its content switches to the on-selected color.
 */
@Composable
fun InkChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = Sizes.segment,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // The outer Box is the click and semantics target, with a minimum height of Sizes.target. The
    // visible bordered Row inside can be shorter (height, by default Sizes.segment) and is
    // centered, so the touch area can exceed the drawn chip.
    Box(
        modifier = modifier
            .heightIn(min = Sizes.target)
            .focusRing()
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = height)
                .background(if (selected) colors.selected else Color.Transparent)
                .border(1.dp, colors.ink, RectangleShape)
                .padding(horizontal = space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Providing LocalContentColor lets Text or icons in content pick up ink or on-selected
            // without setting a color themselves; children that set an explicit color ignore the
            // switch.
            CompositionLocalProvider(
                LocalContentColor provides if (selected) colors.onSelected else colors.ink,
            ) {
                content()
            }
        }
    }
}
