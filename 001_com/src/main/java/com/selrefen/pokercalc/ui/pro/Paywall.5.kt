/*
 * Shows a Pro upgrade offer and a tester menu for overriding entitlement. Paywall puts
 * ProUpsellSection in a scrollable dialog. The section reads ProUiState for the percentage title,
 * free-tier notes, price and the tester-menu switch, and sends buy, restore and override actions
 * back up through callbacks. The only local state is a saveable flag that opens a nested dialog,
 * where TesterMenuDialogContent lists the override choices and the store-reported entitlement.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProOverride
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.paywall_free_preview_note
import com.selrefen.pokercalc.resources.paywall_price_mo
import com.selrefen.pokercalc.resources.paywall_restore
import com.selrefen.pokercalc.resources.paywall_title
import com.selrefen.pokercalc.resources.tester_free
import com.selrefen.pokercalc.resources.tester_hint
import com.selrefen.pokercalc.resources.tester_menu
import com.selrefen.pokercalc.resources.tester_pro
import com.selrefen.pokercalc.resources.tester_real_free
import com.selrefen.pokercalc.resources.tester_real_pro
import com.selrefen.pokercalc.resources.tester_store
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun Paywall(
    state: ProUiState,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
    onTestOverride: (ProOverride?) -> Unit,
) {
    // Tapping outside the dialog and pressing "Not now" both call onDismiss. The confirm slot is
    // empty because the buy button sits inside the body.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.paywall_title)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // No modifier is passed, so the section uses its default Modifier and the column's
                // full width.
                ProUpsellSection(
                    state = state,
                    onPurchase = onPurchase,
                    onRestore = onRestore,
                    onTestOverride = onTestOverride,
                )
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("paywall-dismiss")
            ) { Text("Not now") }
        }
    )
}

@Composable
fun ProUpsellSection(
    state: ProUiState,
    onPurchase: () -> Unit,
    onRestore: () -> Unit,
    onTestOverride: (ProOverride?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag only says whether the tester dialog is open, and rememberSaveable keeps it across
    // recreation. Whether the menu may appear at all comes from state.showTesterMenu.
    var showTesterMenu by rememberSaveable { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // toInt truncates before clamping. For example, 0.425 gives 42.5 and then "42%", while 1.3
    // gives 130 and is clamped to "100%".
    val pct = "${(state.streetBuffetFraction * 100).toInt().coerceIn(0, 100)}%"
    Column(modifier = modifier) {
        // pct is passed as the format argument of the title resource.
        Text(stringResource(state.streetBuffetTitleRes, pct))
        Text(
            text = stringResource(state.elseFreeBody),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(stringResource(Res.string.paywall_free_preview_note), color = muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // The label joins the price prefix and the effective price string with one space.
        PokerButton(
            text = "${stringResource(Res.string.paywall_price_mo)} ${stringResource(state.effectivePriceRes)}",
            onClick = onPurchase,
            modifier = Modifier.fillMaxWidth().testTag("paywall-buy"),
        )
        TextButton(
            onClick = onRestore,
            modifier = Modifier.fillMaxWidth().testTag("paywall-restore")
        ) { Text(stringResource(Res.string.paywall_restore)) }
        // The trigger only sets the local flag, and the dialog below reacts to it.
        if (state.showTesterMenu) {
            TextButton(
                onClick = { showTesterMenu = true },
                modifier = Modifier.fillMaxWidth().testTag("tester-open-trigger")
            ) { Text(stringResource(Res.string.tester_menu)) }
        }
    }
    // Both flags must be true. If state.showTesterMenu turns false while the dialog is open, the
    // dialog disappears but the local flag stays true, so it shows again if the state flag
    // returns.
    if (state.showTesterMenu && showTesterMenu) {
        AlertDialog(
            onDismissRequest = { showTesterMenu = false },
            title = { Text(stringResource(Res.string.tester_menu)) },
            text = {
                TesterMenuDialogContent(
                    muted = muted,
                    state = state,
                    onPick = {
                        onTestOverride(it)
                        showTesterMenu = false
                    },
                )
            },
            confirmButton = {},
        )
    }
}

// Tester override choices as radio rows, followed by the entitlement the store reports.
@Composable
private fun TesterMenuDialogContent(
    muted: Color,
    state: ProUiState,
    onPick: (ProOverride?) -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).testTag("tester-menu")
    ) {
        Text(
            stringResource(Res.string.tester_hint),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The null entry is the store choice. It is typed ProOverride? so it can sit in the same
        // list as the two enum values.
        val choices = listOf<Pair<ProOverride?, StringResource>>(
            null to Res.string.tester_store,
            ProOverride.PRO to Res.string.tester_pro,
            ProOverride.FREE to Res.string.tester_free,
        )
        for ((value, res) in choices) {
            // A row is selected when its value equals state.testerOverride, so exactly one row is
            // marked for null, PRO or FREE.
            val selected = state.testerOverride == value
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selected,
                        onClick = { onPick(value) },
                        role = Role.RadioButton,
                    )
                    .padding(vertical = 8.dp)
                    .testTag("tester-${value?.name?.lowercase() ?: "store"}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The RadioButton's onClick is null, so the row's selectable handles taps and the
                // button is not a separate touch target.
                RadioButton(selected = selected, onClick = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(res), style = MaterialTheme.typography.bodyLarge)
            }
        }
        Spacer(Modifier.height(8.dp))
        // This label comes from storeEntitlement, not testerOverride. It therefore shows what the
        // store reports even while an override is active.
        val real = state.storeEntitlement
        val label = stringResource(if (real.unlocked) Res.string.tester_real_pro else Res.string.tester_real_free)
        Text(
            text = label,
            color = muted,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.testTag("tester-real"),
        )
    }
}
