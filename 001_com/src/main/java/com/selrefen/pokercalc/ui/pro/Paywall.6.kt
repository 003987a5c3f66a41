package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pro_buy
import com.selrefen.pokercalc.resources.pro_buy_no_price
import com.selrefen.pokercalc.resources.pro_try
import com.selrefen.pokercalc.ui.theme.PokerColors
import org.jetbrains.compose.resources.stringResource

// Содержимое платёжной шторки paywall.
@Composable
private fun ColumnScope.paywallSheetBody(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onClose: () -> Unit,
    onTrial: () -> Unit,
    onAddThisDevice: () -> Unit,
) {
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
 * Marks the node as a heading so screen readers can jump to it.
 */
private fun SemanticsPropertyReceiver.paywallHeading() {
    heading()
}

// Текст CTA центрирован по кнопке; во время покупки вместо него показывается индикатор.
@Composable
private fun RowScope.paywallBuyLabel(state: ProUiState, colors: PokerColors) {
    // Only a purchase in progress swaps the label for the spinner, so a running trial request
    // leaves the price text visible here.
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

@Composable
private fun RowScope.paywallTrialLabel(state: ProUiState, colors: PokerColors) {
    // Only a trial request in progress shows this spinner; a running purchase leaves the trial
    // text in place.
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
