package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProOverride
import com.selrefen.pokercalc.billing.TesterMenu
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pro_badge
import com.selrefen.pokercalc.resources.pro_buy
import com.selrefen.pokercalc.resources.pro_buy_no_price
import com.selrefen.pokercalc.resources.pro_close
import com.selrefen.pokercalc.resources.pro_continue
import com.selrefen.pokercalc.resources.pro_failed
import com.selrefen.pokercalc.resources.pro_nothing_to_restore
import com.selrefen.pokercalc.resources.pro_once
import com.selrefen.pokercalc.resources.pro_pending
import com.selrefen.pokercalc.resources.pro_promise
import com.selrefen.pokercalc.resources.pro_restore
import com.selrefen.pokercalc.resources.pro_restored
import com.selrefen.pokercalc.resources.pro_subtitle
import com.selrefen.pokercalc.resources.pro_title
import com.selrefen.pokercalc.resources.pro_unavailable
import com.selrefen.pokercalc.resources.pro_unlocked
import com.selrefen.pokercalc.resources.tester_free
import com.selrefen.pokercalc.resources.tester_hint
import com.selrefen.pokercalc.resources.tester_pro
import com.selrefen.pokercalc.resources.tester_real_free
import com.selrefen.pokercalc.resources.tester_real_pro
import com.selrefen.pokercalc.resources.tester_store
import com.selrefen.pokercalc.resources.tester_title
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerSheet
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Composition-local Pro gate. Provided once from [ProHost] so deep composables can gate
 * a feature with `LocalProGate.current.allows(feature)` or open the paywall via
 * `.run(feature, action)` without threading the view model through every layer.
 * Default is permissive, so everything renders unlocked without a host.
 */
val LocalProGate = compositionLocalOf { ProGate.unlocked }

/**
 * Root host for the Pro layer: provides [LocalProGate] to [content] and shows the
 * tester menu and the paywall sheet over it when requested.
 */
@Composable
fun ProHost(vm: ProViewModel, forceUnlocked: Boolean = false, testerMenu: Boolean = false, content: @Composable () -> Unit) {
    val state by vm.state.collectAsState()

    // Pushes whether the tester menu is permitted to the view model.
    LaunchedEffect(testerMenu) { vm.setTesterMenuAllowed(testerMenu) }

    // A shake opens the tester menu, but only while it is permitted.
    var testerOpen by remember { mutableStateOf(false) }
    // This holds the latest testerMenu value for the long-lived shake collector below.
    val testerAllowedState = rememberUpdatedState(testerMenu)
    // This collector starts once and outlives changes to testerMenu. It reads the flag through
    // rememberUpdatedState, so a later change applies to the next shake; otherwise the lambda
    // would keep the flag's first value.
    LaunchedEffect(Unit) { TesterMenu.shakes.collect { if (testerAllowedState.value) testerOpen = true } }

    // The action the user tried while locked; it runs once when the sheet is closed
    // after the feature has been unlocked.
    var afterUnlock by remember { mutableStateOf<(() -> Unit)?>(null) }

    // The gate is rebuilt when the entitlement or forceUnlocked changes. The new instance lets
    // readers of LocalProGate, such as ProBadgeIfLocked and ProFrameAction, recompose with the new
    // lock state.
    val gate = remember(state.entitlement, forceUnlocked) {
        // The run lambda keeps only one pending action. A second blocked action before the sheet
        // closes replaces the first.
        ProGate(
            // forceUnlocked allows every feature regardless of the entitlement.
            allows = { feature -> forceUnlocked || state.entitlement.allows(feature) },
            run = { feature, action ->
                afterUnlock = action
                vm.openPaywall(feature = feature)
            },
            openPaywall = { source -> vm.openPaywall(null, source) },
        )
    }

    CompositionLocalProvider(LocalProGate provides gate) {
        content()
        if (testerOpen) {
            TesterMenuDialog(
                state = state,
                onPick = { vm.setTesterOverride(it) },
                onDismiss = { testerOpen = false },
            )
        }
        if (state.paywallOpen) {
            // The sheet appears only while the view model reports it open. On close, the saved
            // action runs only if the feature that opened the sheet is now allowed. A sheet opened
            // without a feature falls back to the overall unlocked flag. The action is cleared and
            // the sheet closed before the action is invoked, so an action that calls the gate
            // again keeps its newly saved action and sees a closed sheet.
            PaywallSheet(
                state = state,
                onBuy = vm::buy,
                onRestore = vm::restore,
                onClose = {
                    // Run the remembered action only if the feature that opened the sheet is now allowed.
                    val action = if (state.paywallFeature?.let(state::allows)
                        ?: state.unlocked
                    ) afterUnlock else null
                    afterUnlock = null
                    vm.closePaywall()
                    action?.invoke()
                },
            )
        }
    }
}

/**
 * Tester override menu. Forcing Pro or Free is allowed, but the real store entitlement
 * is always shown below the choices. Done dismisses; the selection applies immediately.
 */
@Composable
fun TesterMenuDialog(
    state: ProUiState,
    onPick: (ProOverride?) -> Unit,
    onDismiss: () -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    LedgerDialog(
        onDismiss = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, modifier = Modifier.testTag("tester-done")) { Text("OK") } },
        modifier = Modifier.exposeTestTags(),
        title = { Text(stringResource(Res.string.tester_title)) },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).testTag("tester-menu")) {
            Text(stringResource(Res.string.tester_hint), color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // A null override means the store entitlement decides. The row tags come from the enum
            // name in lower case, so rows are tagged "tester-store", "tester-pro" and
            // "tester-free".
            listOf<Pair<ProOverride?, StringResource>>(
                null to Res.string.tester_store,
                ProOverride.PRO to Res.string.tester_pro,
                ProOverride.FREE to Res.string.tester_free,
            ).forEach { (value, label) ->
                val selected = state.testerOverride == value
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .selectable(selected = selected, onClick = { onPick(value) }, role = Role.RadioButton)
                        .padding(vertical = 8.dp)
                        .testTag("tester-" + (value?.name?.lowercase() ?: "store")),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio has no click handler of its own. The selectable Row takes the
                    // click and carries the radio role, so the whole row is one target.
                    RadioButton(selected = selected, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(label), style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The real (store) entitlement, so a forced Pro/Free is always distinguishable
            // from the actually-bought state.
            val real = state.storeEntitlement
            Text(
                stringResource(if (real.unlocked) Res.string.tester_real_pro else Res.string.tester_real_free),
                color = muted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("tester-real"),
            )
        }
    }
}

/**
 * The Pro marker: an accent chip with `PRO` in the onAccent color. With [locked] it
 * carries a 9dp padlock glyph in front of the label.
 */
@Composable
fun ProBadge(modifier: Modifier = Modifier, locked: Boolean = true) {
    val colors = PokerTheme.colors
    Row(
        modifier = modifier
            .background(colors.accent)
            .padding(horizontal = FloplineTokens.Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (locked) {
            LineIconView(icon = LineIcon.LOCK, tint = colors.onAccent, modifier = Modifier.size(9.dp))
            Spacer(Modifier.width(FloplineTokens.Space.xs))
        }
        Text(stringResource(Res.string.pro_badge), color = colors.onAccent, maxLines = 1, style = FloplineType.badge)
    }
}

/** [ProBadge] shown only when [feature] is locked — drops itself once Pro unlocks. */
@Composable
fun ProBadgeIfLocked(feature: ProFeature, modifier: Modifier = Modifier) {
    // Without a ProHost the default gate allows everything, so no badge is drawn.
    if (!LocalProGate.current.allows(feature)) ProBadge(modifier)
}

/** The in-app paywall, hosted by [ProHost] in a Ledger sheet. */
@Composable
fun PaywallSheet(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
) {
    LedgerSheet(onClose) {
        PaywallContent(state = state, onBuy = onBuy, onRestore = onRestore, onClose = onClose)
    }
}

/**
 * Paywall contents: title and subtitle, the list of Pro lines, then either the
 * unlocked confirmation or the price, buy and restore actions, and finally the
 * promise note with its accent rule.
 */
@Composable
fun PaywallContent(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = PokerTheme.colors
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val space = FloplineTokens.Space
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()                      // keep the action clear of the navigation bar
            .padding(start = space.lg, end = space.lg, bottom = space.lg)
            .exposeTestTags()
            .testTag("paywall"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(Res.string.pro_title),
                style = FloplineType.titleXl,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            IconAction(
                label = stringResource(Res.string.pro_close),
                onClick = onClose,
                modifier = Modifier.testTag("paywall-close"),
            ) { LineIconView(LineIcon.CLOSE, tint = LocalContentColor.current, modifier = Modifier.size(18.dp)) }
        }
        Text(
            stringResource(Res.string.pro_subtitle),
            color = muted,
            style = FloplineType.bodyMd,
        )
        Spacer(Modifier.height(space.md))

        // One hairline-separated row per Pro line; the line carrying the feature that
        // opened the paywall is highlighted.
        ProLine.entries.forEach { line ->
            val highlighted = line.features.any { it == state.paywallFeature }
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = space.touchTarget)
                    .then(if (highlighted) Modifier.testTag("paywall-highlight") else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LineIconView(
                    LineIcon.CHECK,
                    tint = if (highlighted) colors.ink else muted,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(space.md))
                Text(
                    stringResource(line.text),
                    modifier = Modifier.highlighter(highlighted, colors.accent),
                    color = if (highlighted) colors.onAccent else colors.ink,
                    style = if (highlighted) FloplineType.labelLg else FloplineType.bodyMd,
                )
            }
            Hairline()
        }
        Spacer(Modifier.height(space.lg))

        // Once unlocked, the price, buy and restore controls are replaced by the confirmation.
        // RESTORED picks the restore wording; any other message shows the unlocked wording.
        if (state.unlocked) {
            val restored = state.message == ProMessage.RESTORED
            val text = stringResource(if (restored) Res.string.pro_restored else Res.string.pro_unlocked)
            Row(modifier = Modifier.testTag("paywall-done"), verticalAlignment = Alignment.CenterVertically) {
                LineIconView(LineIcon.CHECK, tint = colors.positive, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(space.sm))
                Text(text, style = FloplineType.titleMd)
            }
            Spacer(Modifier.height(space.md))
            InkButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-continue"),
            ) { Text(stringResource(Res.string.pro_continue)) }
        } else {
            state.price?.let { Text(it, modifier = Modifier.testTag("paywall-price"), style = FloplineType.figureXl) }
            Text(stringResource(Res.string.pro_once), color = muted, style = FloplineType.monoMd)
            Spacer(Modifier.height(space.md))
            // Buy and restore are both disabled while any operation runs, so a purchase and a
            // restore never overlap from this screen.
            InkButton(
                onClick = onBuy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-buy"),
                enabled = state.busy == null,
            ) {
                // Only a purchase swaps the label for a spinner. During a restore the buy button
                // stays disabled but keeps its text.
                if (state.busy == ProBusy.PURCHASE) {
                    // The spinner uses onPrimary so it stays visible on the button's fill.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.onPrimary, strokeWidth = 2.dp)
                } else {
                    val price = state.price
                    // pro_buy takes the price as its format argument. pro_buy_no_price is used
                    // while the price is unknown.
                    val text = if (price != null) stringResource(Res.string.pro_buy, price)
                    else stringResource(Res.string.pro_buy_no_price)
                    Text(text, textAlign = TextAlign.Center)
                }
            }
            // A pending entitlement shows the pending message even without an explicit one.
            val message = state.message ?: if (state.entitlement.pending) ProMessage.PENDING else null
            // messageText returns null for RESTORED and for no message, so no message line or
            // spacer appears then.
            messageText(message)?.let { text ->
                Spacer(Modifier.height(space.sm))
                Text(
                    text,
                    modifier = Modifier.testTag("paywall-message"),
                    color = if (message == ProMessage.PENDING) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    style = FloplineType.bodyMd,
                )
            }
            Box(modifier = Modifier.fillMaxWidth().padding(top = space.xs), contentAlignment = Alignment.Center) {
                // While restoring, the spinner box keeps the action's minimum height.
                if (state.busy == ProBusy.RESTORE) {
                    // The spinner box keeps the 48dp minimum that the restore action occupies, so
                    // the layout does not jump while restoring.
                    Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.ink, strokeWidth = 2.dp)
                    }
                } else {
                    TextAction(
                        text = stringResource(Res.string.pro_restore),
                        onClick = onRestore,
                        modifier = Modifier.testTag("paywall-restore"),
                        enabled = state.busy == null,
                    )
                }
            }
        }

        // Promise note with a 3dp accent rule; the intrinsic-height Row lets the rule
        // span the text block.
        Spacer(Modifier.height(space.md))
        // IntrinsicSize.Min gives the Row a bounded height equal to the text block. This lets
        // fillMaxHeight on the 3dp rule match the text; without it the rule would have no height
        // to fill.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min).testTag("paywall-promise"),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(3.dp).fillMaxHeight().background(colors.accent))
            Spacer(Modifier.width(space.md))
            Text(stringResource(Res.string.pro_promise), color = muted, style = FloplineType.monoMd)
        }
    }
}

@Composable
private fun messageText(message: ProMessage?): String? = when (message) {
    ProMessage.PENDING -> stringResource(Res.string.pro_pending)
    ProMessage.FAILED -> stringResource(Res.string.pro_failed)
    ProMessage.UNAVAILABLE -> stringResource(Res.string.pro_unavailable)
    ProMessage.NOTHING_TO_RESTORE -> stringResource(Res.string.pro_nothing_to_restore)
    else -> null
}

// MARK: - Call-site actions

/**
 * A Pro-gated FrameAction. Runs [onUnlocked] through the gate: immediately when
 * [feature] is allowed, otherwise after the paywall unlocks it. The lock glyph is
 * derived from the gate, so it always matches the current entitlement.
 */
@Composable
fun ProFrameAction(
    label: String,
    feature: ProFeature,
    tag: String,
    modifier: Modifier = Modifier,
    onUnlocked: () -> Unit,
) {
    // The gate is read here rather than passed in, so this action follows the same forceUnlocked
    // and entitlement as the rest of the tree.
    val gate = LocalProGate.current
    FrameAction(
        label = label,
        onClick = { gate.run(feature, onUnlocked) },
        modifier = modifier.testTag(tag),
        icon = if (gate.allows(feature)) null else {
            { LineIconView(LineIcon.LOCK, tint = LocalContentColor.current, modifier = Modifier.size(12.dp)) }
        },
    )
}
