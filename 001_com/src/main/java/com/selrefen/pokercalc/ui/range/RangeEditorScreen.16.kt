package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.components.InkChip

@Composable
private fun ComboDoneButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, modifier = Modifier.testTag("combo-done")) {
        Text("Done")
    }
}

@Composable
private fun HandClassLabel(handClass: HandClass) {
    Text(handClass.toString())
}

@Composable
private fun RowScope.ComboChipLabel(combo: Int) {
    ComboLabel(combo)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ComboChips(
    combos: IntArray,
    range: HandRange,
    deadMask: Long,
    onChange: (HandRange) -> Unit,
    weight: MutableFloatState,
) {
    // Each chip is dimmed and inert when any of its cards is in deadMask. Infix `and` binds
    // tighter than `==`, so the overlap itself is compared with zero.
    combos.forEach { combo ->
        val active = range.weight(combo) > 0
        // A combo blocked by dead cards cannot be toggled.
        val available = Combos.mask(combo) and deadMask == 0L
        InkChip(
            selected = active,
            onClick = remember(range, combo, weight, active, available, onChange) {
                {
                    if (available) {
                        // An active combo toggles off to weight 0. An inactive one takes the
                        // editor weight, truncated to Int.
                        onChange(range.withComboWeight(combo, if (active) 0 else comboEditorWeight(weight).toInt()))
                    }
                }
            },
            modifier = Modifier.alpha(if (available) 1f else 0.38f).testTag("combo-${Combos.format(combo)}"),
        ) { ComboChipLabel(combo) }
    }
}

// Snaps the slider value down to a multiple of 5.
private fun MutableFloatState.setComboWeightFromSlider(value: Float) {
    // Truncation snaps down, e.g. 37.9 gives 7 * 5 = 35.
    setComboEditorWeight(this, (value / 5f).toInt() * 5f)
}

// Applies the current editor weight to every combo already in the range.
private fun applyComboWeights(
    range: HandRange,
    combos: IntArray,
    onChange: (HandRange) -> Unit,
    weight: MutableFloatState,
) {
    // Membership is read from the original range, so combos outside it stay out. An editor weight
    // of 0 leaves every member inactive.
    val next = combos.fold(range) { current, combo ->
        if (range.weight(combo) > 0) current.withComboWeight(combo, comboEditorWeight(weight).toInt()) else current
    }
    onChange(next)
}
