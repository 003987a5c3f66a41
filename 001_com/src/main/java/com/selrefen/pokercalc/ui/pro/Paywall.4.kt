/*
 * Shows the app content with two overlays on top of it: a tester dialog controlled by a local
 * flag, and a paywall sheet shown while the view model's state marks it open. Actions from the
 * sheet and the dialog go to the view model, so paywall closing and unlocking come back through
 * its state.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.billing.TesterMenu

@Composable
fun ProHost(
    vm: ProViewModel,
    forceUnlocked: Boolean = false,
    testerMenu: Boolean = false,
    onAddThisDevice: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Every emission of the view model's state flow recomposes this host, and both overlays read
    // this one snapshot.
    val uiState by vm.state.collectAsState()
    val testerOpen = remember { mutableStateOf(false) }
    // A shake opens the tester dialog while the flag allows it.
    val testerAllowed = rememberUpdatedState(testerMenu)
    // Keyed on Unit, so collection starts once and lasts as long as this composable. Passing the
    // State holder rather than its value lets the running collector see later testerMenu changes
    // without restarting.
    LaunchedEffect(Unit) { TesterMenu.shakes.collect(ProHostTesterCollector(testerAllowed, testerOpen)) }
    val afterUnlock = remember { mutableStateOf(true) }

    content()

    if (testerOpen.value) {
        TesterMenuDialog(
            state = uiState,
            onPick = remember(vm) { { ov: ProOverride -> vm.onSetOverride(ov) } },
            onDismiss = remember { { testerOpen.value = false } },
        )
    }

    if (uiState.paywallOpen) {
        // Callbacks are remembered with vm as key, so recompositions keep the same lambda
        // instances as long as the view model is the same.
        PaywallSheet(
            uiState = uiState,
            onClose = remember(vm) { { vm.onPaywallDismissed() } },
            onRestore = remember(vm) { { vm.onRestore() } },
            onPurchase = remember(vm) { { vm.onPurchaseClicked() } },
            onAddThisDevice = onAddThisDevice?.let { cb ->
                remember(vm, cb) { {
                    // Close the paywall and hand off to the add-device route.
                    vm.onPaywallDismissed()
                    afterUnlock.value = true
                    cb()
                } }
            },
            onUnlocked = remember(uiState, vm) { {
                // Purchase / restore resolved the paywall: close its flow.
                vm.onPaywallDismissed()
                if (afterUnlock.value) {
                    afterUnlock.value = false
                }
            } },
        )
    }
}

@Composable
private fun testerMenuDoneButton(onDismiss: () -> Unit) {
    // The test tag lets UI tests find this button.
    TextButton(onClick = onDismiss, modifier = Modifier.testTag("tester-done")) { Text("Done") }
}
