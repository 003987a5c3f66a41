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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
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

private val space = FloplineTokens.Space
// Corner shape shared by the ledger controls.
val ControlShape = RoundedCornerShape(FloplineTokens.Radius.control)

/**
 * A content block marked by one hairline rule above it. The optional label renders as a
 * [SectionLabel]; [actions] sit at the trailing end of that label row.
 *
 * [highlighted] thickens the top rule and turns it accent. [compact] tightens the vertical padding.
 * The label row has a 24dp minimum height.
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
    // Colors are read here in composition and captured by the draw lambda, which runs outside
    // composition.
    val colors = PokerTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // The rule is drawn over the top band of the column's full bounds, padding
                // included, so the top padding is what keeps content off it. A highlighted section
                // draws a 4dp band instead of 1dp, and the content does not shift.
                val thickness = if (highlighted) 4.dp.toPx() else 1.dp.toPx()
                drawRect(
                    color = if (highlighted) colors.accent else colors.hairline,
                    size = size.copy(height = thickness),
                )
            }
            .padding(
                top = if (compact) space.xs else space.sectionTop,
                bottom = if (compact) space.xs else space.sectionBottom,
            ),
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null label, neither the label row nor the gap is emitted, so content starts right
        // after the top padding.
        if (label != null) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the label absorb the spare width, which pushes actions to the
                // trailing end. A long label shrinks before actions do.
                SectionLabel(label, Modifier.weight(1f))
                actions()
            }
            // Label-to-content gap lives in LedgerSection, not in every caller.
            if (!compact) Spacer(Modifier.height(space.sm))
        }
        content()
    }
}

/** A full-width 1dp horizontal hairline rule. */
@Composable
fun Hairline(modifier: Modifier = Modifier) = Box(
    modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(PokerTheme.colors.hairline),
)

/** A full-length 1dp hairline rule; horizontal by default, vertical when [vertical] is set. */
@Composable
fun InkRule(modifier: Modifier = Modifier, vertical: Boolean = false) {
    val inkRule = PokerTheme.colors.hairline
    // Only the axis it fills differs between orientations. A vertical rule needs a parent with a
    // bounded height to fill.
    Box(
        if (vertical) {
            modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(inkRule)
        } else {
            modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(inkRule)
        },
    )
}

// Paints a flat background in [color] when [on], with a small horizontal inset.
fun Modifier.highlighter(on: Boolean, color: Color): Modifier = this.background(if (on) color else Color.Transparent).padding(horizontal = space.xs)

/** The primary button: onPrimary content on the primary plate. */
@Composable
fun InkButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = space.lg),
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // The focus ring is applied before the height minimum, so it outlines the final button bounds.
    Button(
        onClick = onClick,
        modifier = modifier.focusRing(FloplineTokens.Radius.control).heightIn(min = Sizes.control),
        enabled = enabled,
        shape = ControlShape,
        colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
        contentPadding = contentPadding,
        content = content,
    )
}

/** The secondary action button: a tonal plate without border or elevation. */
@Composable
fun OutlineButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = space.md),
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    Button(
        onClick = onClick,
        modifier = modifier.focusRing(FloplineTokens.Radius.control).heightIn(min = Sizes.control),
        enabled = enabled,
        shape = ControlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.tonal,
            contentColor = colors.ink,
            disabledContainerColor = colors.tonal,
            disabledContentColor = colors.muted,
        ),
        elevation = null,
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * A tonal, clickable action with a [FloplineType.labelLg] label in ink. The height is a minimum,
 * so the label wraps (up to three lines) instead of being clipped. A disabled action is drawn at
 * reduced opacity.
 */
@Composable
fun FrameAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Optional content shown before the text, inside the clickable area. */
    leading: (@Composable () -> Unit)? = null,
) {
    val ink = PokerTheme.colors.ink
    // Modifier order matters here. The touch-target minimum comes first so that it wraps
    // everything. The focus ring sits outside the clip so it is not cut off. Alpha precedes the
    // plate so a disabled action dims both plate and text. Clip precedes clickable so the ripple
    // follows the rounded shape. Padding comes last, so it stays inside the clickable area.
    Row(
        modifier
            .minimumInteractiveComponentSize()
            .heightIn(min = Sizes.segment)
            .focusRing(FloplineTokens.Radius.control)
            .alpha(if (enabled) 1f else 0.38f)
            .clip(ControlShape)
            .background(PokerTheme.colors.tonal)
            .clickable(enabled = enabled, onClick = onClick, role = Role.Button)
            .padding(horizontal = space.md, vertical = space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Non-breaking spaces keep trailing glyphs on the word before them; a zero-width space
        // after each hyphen allows a line break there.
        leading?.invoke()
        Text(
            text = text
                .replace(" ›", "\u00A0›")
                .replace(" ▾", "\u00A0▾")
                .replace("-", "-\u200B"),
            color = ink,
            maxLines = 3,
            style = FloplineType.labelLg,
        )
    }
}

/** An underlined ink text button; the label wraps to at most two lines. */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Optional content shown before the text. */
    leading: (@Composable () -> Unit)? = null,
) {
    // The content color is passed through the button colors, so the label and any leading content
    // both render in ink.
    TextButton(
        onClick = onClick,
        modifier = modifier.focusRing(FloplineTokens.Radius.control),
        enabled = enabled,
        shape = ControlShape,
        colors = ButtonDefaults.textButtonColors(contentColor = PokerTheme.colors.ink),
        contentPadding = PaddingValues(horizontal = space.xs),
    ) {
        leading?.invoke()
        Text(
            text = text,
            maxLines = 2,
            style = FloplineType.labelLg.copy(textDecoration = TextDecoration.Underline),
        )
    }
}

/**
 * A ledger input on a field-colored plate. Its 1dp border is [PokerTheme.colors.negative] when
 * [error] is set, ink while focused, and transparent otherwise. An optional [label] sits above the
 * field and the [error] message below it.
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
    /** When non-null, the border turns negative and this line is shown in negative color */
    error: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    /** Applied to the text field itself rather than to the surrounding column. */
    fieldModifier: Modifier = Modifier,
) {
    val colors = PokerTheme.colors
    // The interaction source is remembered so focus tracking survives recomposition. The same
    // instance must be passed to BasicTextField, or focused never changes.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Error takes precedence over focus, so a focused field with an error keeps the negative
    // border.
    val borderColor = when {
        error != null -> colors.negative
        focused -> colors.ink
        else -> Color.Transparent
    }
    Column(modifier) {
        if (label != null) {
            // The label is capped at two lines, while the error message below is not capped.
            Text(text = label, color = colors.muted, maxLines = 2, style = FloplineType.sectionLabel)
            Spacer(Modifier.height(space.xs))
        }
        // fieldModifier comes first, so caller modifiers apply outside the plate. Clip precedes
        // background so the plate is rounded. The border draws over the background. Padding last
        // insets the text and cursor inside the border.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier
                .fillMaxWidth()
                .heightIn(min = Sizes.control)
                .clip(ControlShape)
                .background(colors.field)
                .border(1.dp, borderColor, ControlShape)
                .padding(horizontal = space.md, vertical = space.sm),
            textStyle = textStyle.copy(color = colors.ink),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            minLines = minLines,
            interactionSource = interaction,
            cursorBrush = SolidColor(colors.ink),
        )
        // The spacer and message appear only with an error, so the field's height grows when an
        // error is set.
        if (error != null) {
            Spacer(Modifier.height(space.xs))
            Text(text = error, color = colors.negative, style = FloplineType.bodySm)
        }
    }
}

/** Colors for `OutlinedTextField`s matching [LedgerField]: field-colored container, ink text and
 *  cursor, an ink border only while focused, a negative border on error and muted placeholders. */
@Composable
fun ledgerTextFieldColors(): TextFieldColors {
    val colors = PokerTheme.colors
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.ink,
        unfocusedTextColor = colors.ink,
        focusedContainerColor = colors.field,
        unfocusedContainerColor = colors.field,
        disabledContainerColor = colors.field,
        errorContainerColor = colors.field,
        cursorColor = colors.ink,
        focusedBorderColor = colors.ink,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = Color.Transparent,
        errorBorderColor = colors.negative,
        focusedPlaceholderColor = colors.muted,
        unfocusedPlaceholderColor = colors.muted,
    )
}

/** A dropdown menu without elevation, drawn with a 1dp rule-colored border instead. */
@Composable
fun LedgerMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    /** Offset of the menu from its anchor. */
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    // Zero tonal elevation keeps surfaceContainer untinted, and zero shadow elevation leaves the
    // border as the only edge.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = ControlShape,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.rule),
        content = content,
    )
}

/**
 * A ledger bottom sheet: rounded top corners, the theme scrim and no drag handle. The partially
 * expanded state is skipped by default, and the content keeps a fixed top inset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(topStart = FloplineTokens.Radius.sheet, topEnd = FloplineTokens.Radius.sheet)
    // No drag handle is drawn, and the sheet opens fully expanded unless the caller passes another
    // state.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = shape,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        scrimColor = MaterialTheme.colorScheme.scrim,
        dragHandle = null,
    ) {
        // The column fills the sheet width, so callers can size and align content against the full
        // sheet.
        Column(
            Modifier
                .fillMaxWidth()
                // The top inset stands in for the omitted drag handle.
                .padding(top = space.lg),
        ) {
            content()
        }
    }
}

/** An alert dialog with the sheet corner radius, the surfaceContainer color and no tonal elevation. */
@Composable
fun LedgerDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // Zero tonal elevation keeps the dialog exactly surfaceContainer, matching sheets and menus.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(FloplineTokens.Radius.sheet),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
    )
}

/**
 * The same dialog with its buttons given as [actions] and its body as [content].
 */
@Composable
fun LedgerDialog(
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) = LedgerDialog(onDismissRequest = onDismiss, confirmButton = actions, modifier = modifier, title = title, text = content)

/**
 * A selectable chip: a plate of at least [height] in the selected or tonal color, centered in a
 * clickable target of at least [Sizes.target]. The selection is exposed to accessibility services.
 *
 * Content renders in [LocalContentColor], so a caller option is just text/glyphs.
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
    // The outer box carries the click, focus ring and selection semantics at the full target
    // height. So a chip whose plate is shorter than Sizes.target still reacts to taps around the
    // plate.
    Box(
        modifier
            .heightIn(min = Sizes.target)
            .focusRing(FloplineTokens.Radius.control)
            .clip(ControlShape)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        // The inner plate is only as tall as height and is centered in the target. Its color alone
        // shows selection.
        Row(
            Modifier
                .heightIn(min = height)
                .clip(ControlShape)
                .background(if (selected) colors.selected else colors.tonal)
                .padding(horizontal = space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Children that read LocalContentColor (such as Text without an explicit color) pick
            // up onSelected or ink. A caller never chooses the color per state.
            CompositionLocalProvider(LocalContentColor provides if (selected) colors.onSelected else colors.ink) {
                content()
            }
        }
    }
}
