package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.components.LocalPointerUi

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PresetItem(
    text: String,
    tag: String,
    onPick: (Combine) -> Unit,
    indent: Boolean = false,
    // Non-null on user-saved presets only.
    onDelete: (() -> Unit)? = null,
) {
    // Read only when no press was captured, e.g. when the item is activated without a pointer
    // press.
    val window = LocalWindowInfo.current
    // Desktop-pointer UI flag; gates the trailing slot.
    val pointerUi = LocalPointerUi.current
    // Tracks the keyboard modifier state at the moment of the most recent
    // press on this item. DropdownMenuItem only forwards `onClick`, which
    // carries no event — so modifiers are captured on press through
    // `PointerEventPass.Initial`, before the menu item's own click handling.
    val pressKeys = remember { arrayOfNulls<PointerKeyboardModifiers>(1) }

    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    DropdownMenuItem(
        onClick = {
            val keys = pressKeys[0] ?: window.keyboardModifiers
            pressKeys[0] = null
            // No modifiers → replace, Shift → subtract, Ctrl / Meta → add.
            val combine = when {
                // Shift is checked first, so Shift together with Ctrl or Meta subtracts.
                keys.isShiftPressed -> Combine.SUBTRACT
                keys.isCtrlPressed || keys.isMetaPressed -> Combine.ADD
                else -> Combine.REPLACE
            }
            onPick(combine)
        },
        // Built-in entries get no trailing slot on pointer UIs.
        trailingIcon = if (pointerUi && onDelete == null) null else {
            {
                // On non-pointer UIs, built-in entries still get a trailing slot, which stays
                // empty.
                if (onDelete != null) {
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier
                            .size(20.dp)
                            .testTag("$tag-delete"),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = "Delete",
                            tint = muted,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
            }
        },
        text = {
            Text(
                text,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = if (indent) Color.Gray else MaterialTheme.colorScheme.onSurface,
            )
        },
        modifier = Modifier
            // Capture press modifiers before the menu item consumes the event.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Runs for the item's lifetime; the `Unit` key never restarts it.
                    while (true) {
                        // The Initial pass sees the press before the item's own click handling.
                        // Nothing is consumed here, so the click still fires.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        when (event.type) {
                            PointerEventType.Press -> pressKeys[0] = event.keyboardModifiers
                            PointerEventType.Release -> pressKeys[0] = null
                            else -> Unit
                        }
                    }
                }
            }
            .testTag(tag),
    )
}

@Composable
private fun ColumnScope.userItem(
    user: NamedRange,
    indent: Boolean,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    onDeleteUserRange: (String) -> Unit,
) {
    // Notation that fails to parse yields null, and picking that entry then changes nothing.
    // Parsing reruns only when `user` changes.
    val parsed = remember(user) { runCatching { HandRange.parse(user.notation) }.getOrNull() }
    // Short leaf labels for grouped user ranges — see [RangePresets.leafOf].
    val shortLabel = RangePresets.leafOf(user.name)
    // Keyed on `parsed` so the handler only changes when the parsed range does.
    val pickHandler = remember(parsed) {
        { combine: Combine ->
            if (parsed != null) {
                range.value = combineRanges(range.value, parsed, combine)
                // The text is regenerated from the combined range, not copied from the preset
                // notation, so it reflects ADD/SUBTRACT results.
                text.value = range.value.toNotation()
                parseError.value = ""
                // 1326 is the number of two-card starting combos (52 choose 2), so a range of 169
                // combos gives 169 / 1326 ≈ 0.127. The clamp keeps the value inside 0–1.
                percent.floatValue = (range.value.totalCombos().toFloat() / 1326f).coerceIn(0f, 1f)
                presetsOpen.value = false
            }
        }
    }
    // `onDelete` is always non-null here, so every user entry shows the delete icon.
    PresetItem(
        text = shortLabel,
        tag = "user-range-${user.name}",
        onPick = pickHandler,
        indent = indent,
        onDelete = { onDeleteUserRange(user.name) },
    )
}
