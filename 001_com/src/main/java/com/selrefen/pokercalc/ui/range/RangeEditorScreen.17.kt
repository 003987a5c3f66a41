package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.combo_blocked_hint
import com.selrefen.pokercalc.resources.combo_editor_hint
import com.selrefen.pokercalc.resources.combo_editor_hint_pointer
import com.selrefen.pokercalc.resources.weight_value
import com.selrefen.pokercalc.ui.components.LedgerSlider
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import org.jetbrains.compose.resources.stringResource

/**
 * The combo cells, the dead-card hint and the weight slider all read the same deadMask and weight,
 * so the hint, the cells and the commit stay in step.
 */
@Composable
private fun comboEditorContent(
    combos: IntArray,
    weight: MutableFloatState,
    range: HandRange,
    onChange: (HandRange) -> Unit,
    deadMask: Long,
) {
    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = pointerAwareString(Res.string.combo_editor_hint, Res.string.combo_editor_hint_pointer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown when any of the combos hits a dead card.
        if (combos.any { Combos.mask(it) and deadMask != 0L }) {
            Text(
                text = stringResource(Res.string.combo_blocked_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        ) {
            comboEditorCells(combos, range, deadMask, onChange, weight)
        }
        Spacer(Modifier.height(FloplineTokens.Space.md))
        // toInt() truncates, so a weight of 37.8 reads as "37%".
        Text(
            text = stringResource(
                Res.string.weight_value,
                "${comboEditorWeight(weight).toInt()}%",
            ),
            style = MaterialTheme.typography.labelLarge,
        )
        // Dragging only updates the weight state; the range is rebuilt and passed to onChange once
        // the drag ends, not on every move. The slider floor is 5, so the weight cannot be set
        // below 5%.
        LedgerSlider(
            value = comboEditorWeight(weight),
            onValueChange = remember(weight) { { v -> comboEditorWeightChanged(weight, v) } },
            valueRange = 5f..100f,
            onValueChangeFinished = remember(range, combos, weight, onChange) { { comboEditorCommit(range, combos, onChange, weight) } },
        )
    }
}

// ─── Shared toolbar button ──────────────────────────────────────────────────

// Exposes the button's selected state to accessibility services.
private fun SemanticsPropertyReceiver.toolButtonSemantics(selected: Boolean) {
    this.selected = selected
}

/**
 * Runs the content in the caller's RowScope so children can use row modifiers.
 */
@Composable
private fun RowScope.toolButtonContent(content: @Composable RowScope.() -> Unit) {
    content()
}

// ─── Preset item ────────────────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.presetItemAdd(addLabel: String) {
    contentDescription = addLabel
}

private fun SemanticsPropertyReceiver.presetItemSub(subLabel: String) {
    contentDescription = subLabel
}

private fun SemanticsPropertyReceiver.presetItemDelete(deleteLabel: String) {
    contentDescription = deleteLabel
}

@Composable
private fun presetItemCloseIcon(muted: Color) {
    LineIconView(LineIcon.CLOSE, muted, Modifier.size(12.dp))
}
