/*
 * Builds the Compose side of the Pro upgrade: a host turns the view model's state into a gate, and
 * it also owns the paywall sheet, a tester override menu, and the badges and actions that read the
 * gate. Data flows one way. ProHost collects vm.state, builds a ProGate from it and provides it
 * through LocalProGate. It passes the same state down PaywallSheet, paywallSheetBody and
 * PaywallContent. User taps return as callbacks to the view model. The one piece of shared mutable
 * state is afterUnlock in ProHost: requestUnlock sets it, and the paywall's close path reads and
 * clears it. Gate readers such as ProBadgeIfLocked and ProFrameAction reflect the real entitlement
 * only when composed inside ProHost.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.selrefen.pokercalc.resources.common_continue
import com.selrefen.pokercalc.resources.pro_add_this_device
import com.selrefen.pokercalc.resources.pro_buy_soon
import com.selrefen.pokercalc.resources.pro_finish_in_browser
import com.selrefen.pokercalc.resources.pro_trial_left
import com.selrefen.pokercalc.resources.pro_trial_started
import com.selrefen.pokercalc.resources.pro_try
import com.selrefen.pokercalc.resources.pro_try_note
import com.selrefen.pokercalc.ui.components.OutlineButton
import org.jetbrains.compose.resources.pluralStringResource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.selrefen.pokercalc.ui.theme.PokerColors
import com.selrefen.pokercalc.resources.pro_trial_ended

/**
 * Composition-local Pro gate. Provided once from [ProHost] so deep composables can gate
 * a feature with `LocalProGate.current.allows(feature)` or open the paywall via
 * `.run(feature, action)` without threading the view model through every layer.
 * Default is permissive, so everything renders unlocked without a host.
 */
val LocalProGate = compositionLocalOf { ProGate.Unlocked }

/**
 * Root host for the Pro layer: provides [LocalProGate] to [content] and shows the
 * tester menu and the paywall sheet over it when requested.
 */
@Composable
fun ProHost(vm: ProViewModel, forceUnlocked: Boolean = false, testerMenu: Boolean = false, onAddThisDevice: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Every emission of vm.state recomposes the host. Lambdas below that read `state` go through
    // the delegate, so they see the value current when they are invoked, not the value at
    // creation.
    val state by vm.state.collectAsState()

    // Pushes whether the tester menu is permitted to the view model.
    LaunchedEffect(testerMenu) { vm.setTesterMenuAllowed(testerMenu) }

    // A shake opens the tester menu, but only while it is permitted.
    var testerOpen by remember { mutableStateOf(false) }
    // Wrapping testerMenu keeps the long-lived collector below reading the latest permission
    // without being restarted when the parameter changes.
    val testerAllowedState = rememberUpdatedState(testerMenu)
    // Keyed on Unit, so collection starts once while the host stays in composition. A shake
    // arriving while the menu is not permitted is dropped, not queued for later.
    LaunchedEffect(Unit) { TesterMenu.shakes.collect { if (testerAllowedState.value) testerOpen = true } }

    // The action the user tried while locked; it runs once when the sheet is closed
    // after the feature has been unlocked.
    var afterUnlock by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Rebuilt only when the entitlement or forceUnlocked changes. A new gate object changes
    // LocalProGate, which recomposes readers such as ProBadgeIfLocked and ProFrameAction.
    val gate = remember(state.entitlement, forceUnlocked) {
        // requestUnlock overwrites afterUnlock, so only the most recent locked action is kept.
        // offerPro opens the paywall with no feature and leaves afterUnlock alone, so closing that
        // paywall runs an action only if one is still stored.
        ProGate(
            // forceUnlocked allows every feature regardless of the entitlement.
            allowed = { feature -> forceUnlocked || state.entitlement.allows(feature) },
            requestUnlock = { feature, action ->
                afterUnlock = action
                vm.openPaywall(feature = feature)
            },
            offerPro = { source -> vm.openPaywall(null, source) },
        )
    }

    // The tester dialog and paywall sheet are composed after content inside the same provider, so
    // they also see the gate.
    CompositionLocalProvider(LocalProGate provides gate) {
        content()
        // Only a shake sets testerOpen. Dismissing resets it, and the override itself is applied
        // through onPick, not on close.
        if (testerOpen) {
            TesterMenuDialog(
                state = state,
                onPick = { vm.setTesterOverride(it) },
                onDismiss = { testerOpen = false },
            )
        }
        // The sheet exists only while the view model says paywallOpen. Every close path goes
        // through onClose below, so the remembered action is always either run or discarded.
        // Example: the user taps a locked feature X, buys, and X is now allowed, so the action
        // runs after closePaywall. If they close without buying, the action is cleared and never
        // runs. When no feature opened the sheet, state.unlocked decides instead.
        if (state.paywallOpen) {
            PaywallSheet(
                state = state,
                onBuy = vm::buy,
                onRestore = vm::restore,
                onTrial = vm::startTrial,
                // Closes the paywall and hands off to the add-device route.
                onAddThisDevice = onAddThisDevice?.let { add -> { vm.closePaywall(); add() } },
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
    // Muted color shared by the hint and the real-entitlement line so both read as secondary to
    // the choices.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    LedgerDialog(
        onDismiss = onDismiss,
        actions = { TextButton(onClick = onDismiss, modifier = Modifier.testTag("tester-done")) { Text("OK") } },
        modifier = Modifier.exposeTestTags(),
        title = { Text(stringResource(Res.string.tester_title)) },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).testTag("tester-menu")) {
            Text(stringResource(Res.string.tester_hint), color = muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // A null override means follow the store. Selection is an equality check against
            // state.testerOverride. Test tags come from the enum name lowercased, giving
            // tester-store, tester-pro and tester-free.
            listOf<Pair<ProOverride?, StringResource>>(
                null to Res.string.tester_store,
                ProOverride.PRO to Res.string.tester_pro,
                ProOverride.FREE to Res.string.tester_free,
            ).forEach { (value, label) ->
                val selected = state.testerOverride == value
                // The whole row is the click target, carrying radio-button semantics for
                // accessibility, and picking calls onPick at once.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .selectable(selected = selected, onClick = { onPick(value) }, role = Role.RadioButton)
                        .padding(vertical = 8.dp)
                        .testTag("tester-" + (value?.name?.lowercase() ?: "store")),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the radio is purely visual; clicks go only through the
                    // row's selectable, avoiding two handlers for one tap.
                    RadioButton(selected = selected, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(label), style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The real (store) entitlement, so a forced Pro/Free is always distinguishable
            // from the actually-bought state.
            val real = state.storeEntitlement
            // Reads storeEntitlement, not entitlement, so an active override never changes this
            // line.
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
    // Theme colors are read once for the background, the padlock tint and the label.
    val colors = PokerTheme.colors
    // Horizontal padding only; the chip's height comes from the label's badge style and the 9dp
    // glyph.
    Row(
        modifier = modifier
            .background(colors.accent)
            .padding(horizontal = FloplineTokens.Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (locked) {
            // The lock tint uses onAccent, matching the label, so both contrast with the accent
            // background.
            LineIconView(icon = LineIcon.LOCK, tint = colors.onAccent, modifier = Modifier.size(9.dp))
            Spacer(Modifier.width(FloplineTokens.Space.xs))
        }
        Text(stringResource(Res.string.pro_badge), color = colors.onAccent, maxLines = 1, style = FloplineType.badge)
    }
}

/** [ProBadge] shown only when [feature] is locked — drops itself once Pro unlocks. */
@Composable
fun ProBadgeIfLocked(feature: ProFeature, modifier: Modifier = Modifier) {
    // Asks the gate at composition time. Because ProHost creates a new gate when the entitlement
    // changes, the badge drops out on the next recomposition after an unlock.
    if (!LocalProGate.current.allows(feature)) ProBadge(modifier)
}

/** Paywall modal sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallSheet(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onTrial: (() -> Unit)? = {},
    onAddThisDevice: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    // One onClose serves both the sheet's own dismissal and the content's close and continue
    // buttons, so every exit takes ProHost's afterUnlock path. A null onTrial becomes a no-op;
    // whether the trial button shows still depends only on state.
    LedgerSheet(onClose) {
        paywallSheetBody(state, onBuy, onRestore, onClose, onTrial ?: {}, onAddThisDevice)
    }
}

// region content

/**
 * Paywall contents: title and subtitle, the list of Pro lines, then either the
 * unlocked confirmation or the price, buy, trial and restore actions, and finally the
 * promise note with its accent rule.
 */
@Composable
fun PaywallContent(
  state: ProUiState,
  onBuy: () -> Unit,
  onRestore: () -> Unit,
  onClose: () -> Unit,
  onTrial: () -> Unit = {},
  /** Adds this device to the account; null hides the action. */
  onAddThisDevice: (() -> Unit)? = null,
) {
  // colors supplies the accent and ink tokens, while muted comes from the Material scheme for
  // secondary text.
  val colors = PokerTheme.colors
  val muted = MaterialTheme.colorScheme.onSurfaceVariant

  // Order matters. fillMaxWidth then widthIn caps the column at 640dp. verticalScroll comes before
  // the padding, so the padding scrolls with the content. navigationBarsPadding keeps the last
  // actions clear of the system bar.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .widthIn(max = 640.dp) // caps the width on wide windows
      .verticalScroll(rememberScrollState())
      .navigationBarsPadding()
      .padding(start = FloplineTokens.Space.lg, end = FloplineTokens.Space.lg, bottom = FloplineTokens.Space.lg)
      .exposeTestTags()
      .testTag("paywall"),
  ) {
    // Title row with close action
    Row(verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) takes the remaining width, pushing the close action to the row's end. The
      // heading semantics let screen readers jump to the title.
      Text(
        stringResource(Res.string.pro_title),
        style = FloplineType.titleXl,
        modifier = Modifier
          .weight(1f)
          .semantics { heading() },
      )
      // The close icon calls the same onClose as the Continue button.
      IconAction(label = stringResource(Res.string.pro_close), onClick = onClose, modifier = Modifier.testTag("paywall-close")) {
        LineIconView(LineIcon.CLOSE, tint = PokerTheme.colors.ink, modifier = Modifier.size(18.dp))
      }
    }
    Text(
      stringResource(Res.string.pro_subtitle),
      color = muted,
      style = FloplineType.bodyMd,
    )

    Spacer(Modifier.height(FloplineTokens.Space.md))

    // Feature list, one hairline per row
    ProLine.entries.forEach { line ->
      val highlighted = state.paywallFeature in line.features
      // Each row is at least one touch target tall. Only the row whose features contain
      // state.paywallFeature is highlighted and tagged paywall-highlight.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = FloplineTokens.Space.touchTarget)
          .then(if (highlighted) Modifier.testTag("paywall-highlight") else Modifier),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The row for the feature the user reached for is highlighted.
        LineIconView(
          LineIcon.CHECK,
          tint = if (highlighted) colors.ink else muted,
          modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(FloplineTokens.Space.md))
        // Highlighted text switches to onAccent because the highlighter paints an accent
        // background behind it, where ink would lose contrast.
        Text(
          stringResource(line.text),
          color = if (highlighted) colors.onAccent else colors.ink,
          style = if (highlighted) FloplineType.labelLg else FloplineType.bodyMd,
          modifier = Modifier.highlighter(on = highlighted, color = colors.accent),
        )
      }
      // A hairline follows every row, including the last.
      Hairline()
    }

    Spacer(Modifier.height(FloplineTokens.Space.lg))

    // Owned / trial-started confirmation
    if (state.owned || state.message == ProMessage.TRIAL_STARTED) {
      // The confirmation replaces all purchase actions when Pro is owned or a trial has just
      // started. The wording follows the message: RESTORED and TRIAL_STARTED get their own text,
      // and anything else, such as an owned state with a null message, shows the plain unlocked
      // text.
      val text = stringResource(
        when (state.message) {
          ProMessage.RESTORED -> Res.string.pro_restored
          ProMessage.TRIAL_STARTED -> Res.string.pro_trial_started
          else -> Res.string.pro_unlocked
        },
      )
      Row(
        modifier = Modifier.testTag("paywall-done"),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LineIconView(LineIcon.CHECK, tint = colors.positive, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        Text(
          text,
          style = FloplineType.titleMd,
        )
      }
      Spacer(Modifier.height(FloplineTokens.Space.md))
      // Continue is just another close, so a pending afterUnlock action runs once the sheet is
      // gone.
      InkButton(
        onClick = onClose,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-continue"),
      ) { Text(stringResource(Res.string.common_continue)) }
    } else {
      // Days left in the running trial
      if (state.onTrial) {
        // trialDaysLeft is both the plural quantity and the format argument. With 3 the plural
        // form for 3 is chosen and "3" is substituted into it.
        Text(
          pluralStringResource(Res.plurals.pro_trial_left, state.trialDaysLeft, state.trialDaysLeft),
          modifier = Modifier.testTag("paywall-trial-left"),
          style = FloplineType.labelLg,
        )
        Spacer(Modifier.height(FloplineTokens.Space.sm))
      }

      // When a purchase can't be offered, the price, once-note and buy button give way to a single
      // buy-soon line.
      if (state.canBuy) {
        // With no price an empty string is rendered and the paywall-price tag is withheld, so
        // tests can tell whether a price has loaded.
        Text(
          // Tagged only when a price is present.
          state.price ?: "",
          modifier = if (state.price != null) Modifier.testTag("paywall-price") else Modifier,
          style = FloplineType.figureXl,
        )
        Text(
          stringResource(Res.string.pro_once),
          color = muted,
          style = FloplineType.monoMd,
        )
        Spacer(Modifier.height(FloplineTokens.Space.md))
        // Any running operation (purchase, trial or restore) disables Buy, so only one store call
        // runs at a time.
        InkButton(
          onClick = onBuy,
          enabled = state.busy == null,
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-buy"),
        ) {
          // The spinner appears only for a purchase. During a trial or restore the button stays
          // disabled but keeps its label.
          if (state.busy == ProBusy.PURCHASE) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.onAccent, strokeWidth = 2.dp)
          } else {
            Text(stringResource(Res.string.pro_buy))
          }
        }
      } else {
        // No purchase offered on this surface.
        Text(
          stringResource(Res.string.pro_buy_soon),
          modifier = Modifier.testTag("paywall-buy-soon"),
          style = FloplineType.bodyMd,
        )
      }
      // The trial offer disappears once the feature set is unlocked, even if a trial is still
      // reported as available.
      if (state.trialAvailable && !state.unlocked) {
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        OutlineButton(
          onClick = onTrial,
          enabled = state.busy == null,
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-trial"),
        ) {
          // Spinner only while the trial itself is starting; other busy states leave the label on
          // the disabled button.
          if (state.busy == ProBusy.TRIAL) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.ink, strokeWidth = 2.dp)
          } else {
            Text(stringResource(Res.string.pro_try))
          }
        }
        Text(
          stringResource(Res.string.pro_try_note),
          modifier = Modifier.padding(top = FloplineTokens.Space.xs),
          color = muted,
          style = FloplineType.monoMd,
        )
      }
      // Hint while the purchase continues in the browser.
      if (state.busy == ProBusy.PURCHASE && state.purchaseInBrowser) {
        // Shown only while a purchase is busy and the view model says it continues in the browser,
        // so the user knows the app is waiting.
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        Text(stringResource(Res.string.pro_finish_in_browser), modifier = Modifier.testTag("paywall-browser"), style = FloplineType.bodyMd)
      }
      // Without another message, a pending entitlement shows the pending message.
      val shownMessage = state.message ?: if (state.entitlement.pending) ProMessage.PENDING else null
      // An explicit message wins over the pending entitlement. PENDING and TRIAL_ENDED use the
      // neutral onSurface color, and every other shown message uses the error color. RESTORED and
      // TRIAL_STARTED map to null in messageText, so in this branch they print nothing.
      messageText(shownMessage)?.let {
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        Text(
          it,
          modifier = Modifier.testTag("paywall-message"),
          color = if (shownMessage == ProMessage.PENDING || shownMessage == ProMessage.TRIAL_ENDED) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
          style = FloplineType.bodyMd,
        )
      }

      // Restore sits below the purchase actions.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = FloplineTokens.Space.xs),
        contentAlignment = Alignment.Center,
      ) {
        // During a restore the spinner replaces the action entirely, so it can't be tapped again.
        if (state.busy == ProBusy.RESTORE) {
          // Spinner keeps the 48dp touch target.
          Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.ink, strokeWidth = 2.dp)
          }
        } else {
          // Disabled, not hidden, while a purchase or trial runs, so the layout doesn't jump.
          TextAction(
            text = stringResource(Res.string.pro_restore),
            onClick = onRestore,
            enabled = state.busy == null,
            modifier = Modifier.testTag("paywall-restore"),
          )
        }
      }

      // Shown only when a handler is given and Pro is not yet unlocked.
      if (onAddThisDevice != null && !state.unlocked) {
        // Follows the same busy rule as the other actions. ProHost's wrapper closes the paywall
        // before handing off.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          TextAction(
            text = stringResource(Res.string.pro_add_this_device),
            onClick = onAddThisDevice,
            enabled = state.busy == null,
            modifier = Modifier.testTag("paywall-add-device"),
          )
        }
      }
    }

    // Promise line with an accent rule
    Spacer(Modifier.height(FloplineTokens.Space.md))
    // IntrinsicSize.Min bounds the row to the text's height. Without it, the rule's fillMaxHeight
    // inside a vertically scrolling column would have no finite height to fill.
    Row(
      modifier = Modifier
        .height(IntrinsicSize.Min)
        .testTag("paywall-promise"),
      verticalAlignment = Alignment.Top,
    ) {
      // A 3dp accent bar stretched to the row's height by the intrinsic measurement above.
      Box(Modifier.width(3.dp).fillMaxHeight().background(colors.accent))
      Spacer(Modifier.width(FloplineTokens.Space.md))
      Text(stringResource(Res.string.pro_promise), color = muted, style = FloplineType.monoMd)
    }
  }
}

// endregion

@Composable
private fun messageText(message: ProMessage?): String? = when (message) {
    // Only these five messages produce text. null and every other value fall to the else branch
    // and return null, which hides the message slot in PaywallContent.
    ProMessage.PENDING -> stringResource(Res.string.pro_pending)
    ProMessage.FAILED -> stringResource(Res.string.pro_failed)
    ProMessage.UNAVAILABLE -> stringResource(Res.string.pro_unavailable)
    ProMessage.NOTHING_TO_RESTORE -> stringResource(Res.string.pro_nothing_to_restore)
    ProMessage.TRIAL_ENDED -> stringResource(Res.string.pro_trial_ended)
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
    // The gate is read once per composition. A change of entitlement replaces the provided gate
    // and recomposes this action, refreshing both the click target and the lock glyph.
    val gate = LocalProGate.current
    // The caller's modifier comes first and the test tag is appended. The padlock uses the current
    // content color, so it matches the action's text in any state.
    FrameAction(
        text = label,
        onClick = { gate.run(feature, onUnlocked) },
        modifier = modifier.testTag(tag),
        leading = if (gate.allows(feature)) null else {
            { LineIconView(LineIcon.LOCK, tint = LocalContentColor.current, modifier = Modifier.size(12.dp)) }
        },
    )
}

// Содержимое платёжной шторки paywall.
@Composable
private fun ColumnScope.paywallSheetBody(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
    onTrial: () -> Unit,
    onAddThisDevice: (() -> Unit)?,
) {
    // Pure forwarding. The ColumnScope receiver only ties the call to the sheet's column content;
    // PaywallContent builds its own Column.
    PaywallContent(
        state = state,
        onBuy = onBuy,
        onRestore = onRestore,
        onClose = onClose,
        onTrial = onTrial,
        onAddThisDevice = onAddThisDevice,
    )
}

/**
 * Marks the receiving semantics node as a heading, the same effect the title's inline semantics
 * block produces.
 */
private fun SemanticsPropertyReceiver.paywallHeading() {
    heading()
}

// Текст CTA центрирован по кнопке; во время покупки вместо него показывается индикатор.
@Composable
private fun RowScope.paywallBuyLabel(state: ProUiState, colors: PokerColors) {
    // The spinner here is 18dp in onPrimary. When idle, a known price is formatted into pro_buy;
    // with no price, the wording falls back to pro_buy_no_price.
    if (state.busy == ProBusy.PURCHASE) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = colors.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            text = state.price?.let { stringResource(Res.string.pro_buy, it) } ?: stringResource(Res.string.pro_buy_no_price),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Counterpart to the buy label: a TRIAL busy state swaps the centered try text for an ink spinner
 * of the same size.
 */
@Composable
private fun RowScope.paywallTrialLabel(state: ProUiState, colors: PokerColors) {
    if (state.busy == ProBusy.TRIAL) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = colors.ink,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            text = stringResource(Res.string.pro_try),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Dismisses through the given callback and carries the tester-done tag, with a fixed Done label
 * instead of a string resource.
 */
@Composable
private fun testerMenuDoneButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, modifier = Modifier.testTag("tester-done")) { Text("Done") }
}
