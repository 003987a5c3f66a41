/*
 * Builds the app's navigation tab list from two layout flags and draws the sidebar footer row that
 * shows Pro status. navItems decides which screens get tabs and in what order, and ProStatus turns
 * a ProUiState into a badge plus one line of status text.
 */
package com.selrefen.pokercalc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.settings_pro_trial
import com.selrefen.pokercalc.resources.settings_pro_unlock
import com.selrefen.pokercalc.resources.settings_pro_unlock_no_price
import com.selrefen.pokercalc.resources.settings_pro_unlocked
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.resources.tab_calculator
import com.selrefen.pokercalc.resources.tab_equity
import com.selrefen.pokercalc.resources.tab_pot_odds
import com.selrefen.pokercalc.resources.tab_settings
import com.selrefen.pokercalc.ui.components.NavItem
import com.selrefen.pokercalc.ui.pro.ProBadge
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The numeric ids do not follow list order. For example, twoPane=true and large=true give ids 0,
 * 3, 2 (Calculator, Spots, Settings), while false/false gives 0, 1, 2 (Equity, PotOdds, Settings).
 */
@Composable
private fun navItems(twoPane: Boolean, large: Boolean): List<NavItem> {
    // Two-pane merges Equity + PotOdds into the single Calculator tab.
    val items = mutableListOf<NavItem>()
    if (twoPane) {
        items += NavItem(0, "tab-equity", stringResource(Res.string.tab_calculator), "⌘1") { EquityScreen() }
    } else {
        items += NavItem(0, "tab-equity", stringResource(Res.string.tab_equity)) { EquityScreen() }
        items += NavItem(1, "tab-potodds", stringResource(Res.string.tab_pot_odds)) { PotOddsScreen() }
    }
    // Spots is added only when large is true, and always before Settings.
    if (large) {
        items += NavItem(3, "tab-spots", stringResource(Res.string.spots_title), "⌘2") { SpotsScreen() }
    }
    // Settings is appended last in every flag combination, so it always ends the list.
    items += NavItem(2, "tab-settings", stringResource(Res.string.tab_settings), "⌘,") { SettingsScreen() }
    return items
}

/**
 * Sidebar footer Pro status; clicking it calls [onOpen].
 */
@Composable
private fun ProStatus(pro: ProUiState, onOpen: () -> Unit) {
    // The whole full-width row, at least 48dp tall, is the click target for onOpen.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpen)
            .testTag("sidebar-pro"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge shows as locked whenever pro.unlocked is false, including during a trial.
        ProBadge(locked = !pro.unlocked)
        Spacer(Modifier.width(FloplineTokens.Space.sm))
        // Branch order matters: onTrial is checked first, so a trial wins even if unlocked is also
        // set. trialDaysLeft is passed as both the plural count and the format argument. A null
        // price falls back to the no-price string.
        val status = when {
            pro.onTrial -> pluralStringResource(Res.plurals.settings_pro_trial, pro.trialDaysLeft, pro.trialDaysLeft)
            pro.unlocked -> stringResource(Res.string.settings_pro_unlocked)
            else -> pro.price?.let { stringResource(Res.string.settings_pro_unlock, it) }
                ?: stringResource(Res.string.settings_pro_unlock_no_price)
        }
        Text(
            status,
            style = FloplineType.monoMd,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}
