/*
 * Draws the PRO tag for paid entry points and the paywall sheet. ProBadgeIfLocked reads the gate
 * from LocalProGate and draws ProBadge only when the gate does not allow the feature. PaywallSheet
 * wraps the paywall content in a LedgerSheet, and dismissing that sheet calls onClose.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pro_badge
import com.selrefen.pokercalc.ui.components.LedgerSheet
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/** The [ProGate] for the current tree (composition default: everything unlocked). */
val LocalProGate = compositionLocalOf { ProGate.unlocked }

/** "PRO" tag on paywalled entry points. */
@Composable
fun ProBadge(
    modifier: Modifier = Modifier,
    locked: Boolean = true,
) {
    val colors = PokerTheme.colors
    Row(
        modifier
            .background(colors.accent)
            .padding(horizontal = FloplineTokens.Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer sits inside this branch, so a badge without the lock has no gap before its
        // text.
        if (locked) {
            LineIconView(
                LineIcon.LOCK,
                tint = colors.onAccent,
                modifier = Modifier.size(9.dp),
            )
            Spacer(Modifier.width(FloplineTokens.Space.xs))
        }
        Text(
            text = stringResource(Res.string.pro_badge),
            color = colors.onAccent,
            maxLines = 1,
            style = FloplineType.badge,
        )
    }
}

/** Shows the PRO badge only when [feature] is locked for this user. */
@Composable
fun ProBadgeIfLocked(
    feature: ProFeature,
    modifier: Modifier = Modifier,
) {
    val gate = LocalProGate.current
    // ProBadge is called without locked, so this badge always shows the lock icon. A gate that
    // allows the feature draws nothing at all.
    if (!gate.allows(feature)) ProBadge(modifier)
}

/** Paywall modal sheet. */
@Composable
fun PaywallSheet(
    state: ProUiState,
    onBuy: () -> Unit,
    onRestore: () -> Unit,
    onTrial: (() -> Unit)? = {},
    onAddThisDevice: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    LedgerSheet(onDismiss = onClose) {
        // onClose is passed before onTrial here, unlike this function's parameter order, and the
        // sheet's receiver scope goes in as the last argument. By default onTrial is a non-null
        // empty lambda while onAddThisDevice is null.
        paywallSheetContent(state, onBuy, onRestore, onClose, onTrial, onAddThisDevice, this)
    }
}
