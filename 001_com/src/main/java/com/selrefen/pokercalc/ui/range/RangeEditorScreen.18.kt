package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.a11y_delete_range
import com.selrefen.pokercalc.resources.a11y_range_add
import com.selrefen.pokercalc.resources.a11y_range_sub
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

// Preset row controls (add, subtract and delete buttons), the preset label and the
// handler that applies a preset combine to the range.
@Composable
private fun presetItemRow(
    pointer: Boolean,
    text: String,
    onPick: (Combine) -> Unit,
    tag: String,
    onDelete: (() -> Unit)?,
    muted: Long,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With pointer set, only the delete button can show; add and subtract are hidden.
        if (!pointer) {
            // Labels are resolved here because stringResource is composable and the semantics
            // blocks below are not.
            val addLabel = stringResource(Res.string.a11y_range_add, text)
            val subLabel =
                stringResource(Res.string.a11y_range_sub, text)
            // Test tags derive from tag, so a tag of "x" gives "x-add" and "x-sub".
            IconButton(
                onClick = { onPick(Combine.ADD) },
                modifier = Modifier
                    .testTag("$tag-add")
                    .semantics { presetAddSemantics(addLabel, this) },
                content = { presetAddIconContent() },
            )
            IconButton(
                onClick = { onPick(Combine.SUBTRACT) },
                modifier = Modifier
                    .testTag("$tag-sub")
                    .semantics { presetSubtractSemantics(subLabel, this) },
                content = { presetSubtractIconContent() },
            )
        }
        // Without a delete handler the row gets no delete button.
        if (onDelete != null) {
            val deleteLabel =
                stringResource(Res.string.a11y_delete_range, text)
            IconButton(
                onClick = onDelete,
                modifier = Modifier.semantics { presetDeleteSemantics(deleteLabel, this) },
                content = { presetDeleteIconContent(muted) },
            )
        }
    }
}

@Composable
private fun presetItemLabel(
    text: String,
    indent: Boolean,
) {
    Text(
        text = text,
        modifier = Modifier.padding(start = if (indent) FloplineTokens.Space.lg else 0.dp),
    )
}

private fun presetCombine(
    parsed: HandRange?,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    combine: Combine,
) {
    // A null parse applies nothing, yet a REPLACE pick still closes the picker below. Otherwise
    // the preset is combined with the current range value and written back through the grid
    // setter.
    if (parsed != null) setRangeFromGrid(range, text, parseError, percent, combine.apply(rangeValue(range), parsed))
    // Replace closes the picker; add and subtract keep it open.
    if (combine == Combine.REPLACE) setPresetsOpen(presetsOpen, false)
}
