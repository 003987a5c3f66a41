package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.common_continue
import com.selrefen.pokercalc.resources.pro_add_this_device
import com.selrefen.pokercalc.resources.pro_buy
import com.selrefen.pokercalc.resources.pro_buy_soon
import com.selrefen.pokercalc.resources.pro_close
import com.selrefen.pokercalc.resources.pro_finish_in_browser
import com.selrefen.pokercalc.resources.pro_once
import com.selrefen.pokercalc.resources.pro_promise
import com.selrefen.pokercalc.resources.pro_restore
import com.selrefen.pokercalc.resources.pro_restored
import com.selrefen.pokercalc.resources.pro_subtitle
import com.selrefen.pokercalc.resources.pro_title
import com.selrefen.pokercalc.resources.pro_trial_left
import com.selrefen.pokercalc.resources.pro_trial_started
import com.selrefen.pokercalc.resources.pro_try
import com.selrefen.pokercalc.resources.pro_try_note
import com.selrefen.pokercalc.resources.pro_unlocked
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// region content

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
  val colors = PokerTheme.colors
  val muted = MaterialTheme.colorScheme.onSurfaceVariant

  // navigationBarsPadding comes after verticalScroll, so the inset is part of the scrolled content
  // and the last rows can scroll clear of the navigation bar.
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
      Text(
        stringResource(Res.string.pro_title),
        style = FloplineType.titleXl,
        modifier = Modifier
          .weight(1f)
          .semantics { heading() },
      )
      IconAction(contentDescription = stringResource(Res.string.pro_close), onClick = onClose, modifier = Modifier.testTag("paywall-close")) {
        LineIconView(LineIcon.CLOSE, color = PokerTheme.colors.ink)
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
          color = if (highlighted) colors.ink else muted,
          modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(FloplineTokens.Space.md))
        Text(
          stringResource(line.text),
          color = if (highlighted) colors.onAccent else colors.ink,
          style = if (highlighted) FloplineType.labelLg else FloplineType.bodyMd,
          modifier = Modifier.highlighter(enabled = highlighted, color = colors.accent),
        )
      }
      Hairline()
    }

    Spacer(Modifier.height(FloplineTokens.Space.lg))

    // Owned / trial-started confirmation
    if (state.owned || state.message == ProMessage.TRIAL_STARTED) {
      // Inside this branch a RESTORED or TRIAL_STARTED message picks its own text. Any other
      // message, including null, falls back to the plain unlocked text.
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
        LineIconView(LineIcon.CHECK, color = colors.positive, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        Text(
          text,
          style = FloplineType.titleMd,
        )
      }
      Spacer(Modifier.height(FloplineTokens.Space.md))
      // Continue uses the same handler as the close icon. It adds no separate confirm step.
      InkButton(
        onClick = onClose,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-continue"),
      ) { Text(stringResource(Res.string.common_continue)) }
    } else {
      // Days left in the running trial
      if (state.onTrial) {
        // The count goes in twice, once to pick the plural form and once as the format argument.
        // In English, 1 picks the singular form and 3 the plural.
        Text(
          pluralStringResource(Res.plurals.pro_trial_left, state.trialDaysLeft, state.trialDaysLeft),
          modifier = Modifier.testTag("paywall-trial-left"),
          style = FloplineType.labelLg,
        )
        Spacer(Modifier.height(FloplineTokens.Space.sm))
      }

      if (state.canBuy) {
        // With a null price the empty Text still takes the figure slot, but the test tag is left
        // off so tests can tell a missing price from a shown one.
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
        // Any busy operation disables buy, trial, restore and add-device together, so only one
        // operation runs at a time. Only the button whose operation is running shows a spinner.
        InkButton(
          onClick = onBuy,
          enabled = state.busy == null,
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-buy"),
        ) {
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
      // The trial offer is hidden once Pro is unlocked, even if a trial is still reported as
      // available.
      if (state.trialAvailable && !state.unlocked) {
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        OutlineButton(
          onClick = onTrial,
          enabled = state.busy == null,
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("paywall-trial"),
        ) {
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
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        Text(stringResource(Res.string.pro_finish_in_browser), modifier = Modifier.testTag("paywall-browser"), style = FloplineType.bodyMd)
      }
      // Without another message, a pending entitlement shows the pending message.
      val shownMessage = state.message ?: if (state.entitlement.pending) ProMessage.PENDING else null
      messageText(shownMessage)?.let {
        Spacer(Modifier.height(FloplineTokens.Space.sm))
        // Only PENDING and TRIAL_ENDED use the neutral color. Every other message is drawn as an
        // error.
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
        // Only a running restore replaces the link with a spinner. Other busy states show the link
        // disabled.
        if (state.busy == ProBusy.RESTORE) {
          // Spinner keeps the 48dp touch target.
          Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.ink, strokeWidth = 2.dp)
          }
        } else {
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
    // Intrinsic min height bounds the row to its text, so fillMaxHeight on the 3dp bar matches the
    // text height. Without it, the bar's height is not bounded to the text inside the scrolling
    // column.
    Row(
      modifier = Modifier
        .height(IntrinsicSize.Min)
        .testTag("paywall-promise"),
      verticalAlignment = Alignment.Top,
    ) {
      Box(Modifier.width(3.dp).fillMaxHeight().background(colors.accent))
      Spacer(Modifier.width(FloplineTokens.Space.md))
      Text(stringResource(Res.string.pro_promise), color = muted, style = FloplineType.monoMd)
    }
  }
}

// endregion
