package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.FlopPairing
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.flop_trips
import com.selrefen.pokercalc.resources.flop_types_all
import com.selrefen.pokercalc.resources.flop_unpaired
import com.selrefen.pokercalc.resources.random_from_types
import com.selrefen.pokercalc.resources.texture_paired
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.formatGrouped
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

// Flop-subset dialog helpers of the preflop panel: the done button, the type
// buttons with their random-flop button, and the pairing chips with their labels.
@Composable
private fun flopSubsetDialogDone(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        modifier = Modifier.testTag("flop-types-done"),
        content = { Text(stringResource(Res.string.done)) }
    )
}

@Composable
private fun flopSubsetDialogTypes(
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
    count: Int,
    onRandomFlop: () -> Unit,
    onDismiss: () -> Unit,
) {
    Row {
        // This button is disabled while the subset already covers all types.
        TextButton(
            onClick = { onSubset(FlopSubset.ALL) },
            enabled = !subset.isAll,
            modifier = Modifier.testTag("flop-types-all"),
            content = { Text(stringResource(Res.string.flop_types_all)) },
        )
        // The flop is drawn before the dialog closes, so the draw uses the subset chosen here. The
        // button is off when count is zero, because no flop matches the subset.
        TextButton(
            onClick = {
                onRandomFlop()
                onDismiss()
            },
            enabled = count > 0,
            modifier = Modifier.testTag("flop-types-random"),
            content = { Text(stringResource(Res.string.random_from_types, count.formatGrouped())) },
        )
    }
}

@Composable
private fun flopSubsetDialogPairingChips(
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
) {
    // This list fixes the order of the chips. Their test tags come from the enum names, so
    // renaming a FlopPairing constant changes its tag.
    listOf(
        FlopPairing.UNPAIRED to Res.string.flop_unpaired,
        FlopPairing.PAIRED to Res.string.texture_paired,
        FlopPairing.TRIPS to Res.string.flop_trips,
    ).forEach { (pairing, label) ->
        InkChip(
            pairing in subset.pairing,
            {
                // Only the pairing set is replaced; copy carries every other field of the subset
                // over unchanged.
                onSubset(subset.copy(pairing = flopSubsetDialogToggled(subset.pairing, pairing)))
            },
            Modifier.testTag("flop-${pairing.name}"),
            28.dp,
        ) {
            Text(stringResource(label), style = FloplineType.labelMd)
        }
    }
}
