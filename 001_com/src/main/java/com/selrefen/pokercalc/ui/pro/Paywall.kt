/*
 * Supplies a ProGate to composed content through a composition local, and hosts the paywall and
 * tester-menu dialogs driven by ProViewModel state. ProHost collects the view model's state and
 * builds a gate whose unlock request either runs the caller's callback at once or stores it and
 * reports the paywall to the view model. The paywall dialog shows while state.paywallSource is
 * non-null, and a successful unlock dismisses it and runs the stored callback once. Shakes open
 * the tester menu only while testerMenu is true, and picks there go to vm.setOverride.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selrefen.pokercalc.billing.ProOverride
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.ui.components.LcIons
import com.selrefen.pokercalc.ui.components.LcQuietButton
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.LcColorsEssential
import com.selrefen.pokercalc.ui.theme.LedgerMono

/**
 * Content composed outside any ProHost gets ProGate.Unlocked rather than no gate.
 */
val LocalProGate: ProvidableCompositionLocal<ProGate> = compositionLocalOf { ProGate.Unlocked }

/**
 * Hosts the Pro purchase UI and the tester menu, and provides the [ProGate] to [content].
 *
 * [forceUnlocked] short-circuits to Pro.
 */
@Composable
fun ProHost(
    vm: ProViewModel,
    forceUnlocked: Boolean = false,
    testerMenu: Boolean = false,
    onAddThisDevice: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val state by vm.state.collectAsState()

    // Keyed on testerMenu, so the view model's permission is resent each time the parameter
    // changes.
    LaunchedEffect(testerMenu) { vm.setTesterMenuAllowed(testerMenu) }
    val canOpenTester by rememberUpdatedState(testerMenu)
    var menuOpen by remember { mutableStateOf(false) }
    // This collector starts once and is never restarted, so it reads canOpenTester, which
    // rememberUpdatedState keeps current, instead of the testerMenu captured at first composition.
    LaunchedEffect(Unit) { TesterMenu.shakes.collect { if (canOpenTester) menuOpen = true } }

    // Holds the callback of the single pending unlock request; a newer request replaces it, and
    // dismissing the paywall clears it so it never runs later.
    var afterUnlock by remember { mutableStateOf<(() -> Unit)?>(null) }

    // The gate is rebuilt only when the entitlement or forceUnlocked changes.
    val entitlement = state.entitlement
    // isEntitled reads state through its delegate each time it is called, so it sees entitlement
    // changes even before the gate is rebuilt.
    val gate = remember(entitlement, forceUnlocked) {
        ProGate(
            isEntitled = { forceUnlocked || state.entitlement.isPro },
            requestUnlock = { feature, onUnlocked ->
                when {
                    // Already entitled according to the view model: the callback runs immediately
                    // and no paywall is involved.
                    vm.isEntitled -> onUnlocked()
                    else -> {
                        vm.onPaywallShown(feature.analyticsId)
                        // The callback waits here until the paywall dialog reports an unlock.
                        afterUnlock = onUnlocked
                    }
                }
            },
            requestUnlockFor = { source ->
                vm.onPaywallShown(source)
            },
            onToolUsed = vm::toolUsed,
        )
    }

    // Content is composed first, so the dialogs below are drawn after it.
    CompositionLocalProvider(LocalProGate provides gate) {
        content()

        // onUnlocked copies and clears afterUnlock before invoking it, so a callback that requests
        // another unlock keeps its newly stored callback instead of having it wiped.
        state.paywallSource?.let { source ->
            PaywallDialog(
                state = state,
                source = source,
                onStart = { vm.startPurchase(it) },
                onRestore = { vm.restore() },
                onAddThisDevice = onAddThisDevice,
                onDismiss = {
                    vm.dismissPaywall()
                    afterUnlock = null
                },
                onUnlocked = {
                    vm.dismissPaywall()
                    val next = afterUnlock
                    afterUnlock = null
                    next?.invoke()
                },
            )
        }

        // menuOpen is set true only by a shake while testerMenu is allowed, and set false only by
        // the menu's dismiss.
        if (menuOpen) {
            TesterMenuDialog(
                state = state,
                onPick = { vm.setOverride(it) },
                onDismiss = { menuOpen = false },
            )
        }
    }
}

/**
 * Shows one button per TesterMenu.Choice, checks the one matching state.override, and passes the
 * picked override to onPick.
 */
@Composable
fun TesterMenuDialog(
    state: ProUiState,
    onPick: (ProOverride) -> Unit,
    onDismiss: () -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val testTaggedDialog = Modifier.exposeTestTags()
    LedgerDialog(
        onDismiss = onDismiss,
        confirmButton = { LcQuietButton(text = "Close", onClick = onDismiss) },
        modifier = testTaggedDialog,
        title = {
            Text(
                "Tester menu",
                style = TextStyle(
                    fontFamily = LedgerMono,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = LcColorsEssential.Current.ink1,
                ),
            )
        },
        content = {
            Text(
                "Employee/emulator overrides — never touches the spec §6 real purchase path. Power users can also shake the device. Current: ${state.entitlement.displayName()}",
                style = TextStyle(
                    fontFamily = LedgerMono,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    color = muted,
                ),
            )
            TesterMenu.Choice.entries.forEach { choice ->
                val isSelected = (choice.override == null && state.override == null) || choice.override == state.override
                // With no override set, the choice whose override is null gets the check mark;
                // otherwise the choice whose override equals state.override gets it.
                LcQuietButton(
                    text = choice.label,
                    onClick = { onPick(choice.override) },
                    leadingIcon = if (isSelected) LcIons.Check else null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
