package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.hits_button_flop
import com.selrefen.pokercalc.resources.hits_button_river
import com.selrefen.pokercalc.resources.hits_button_turn
import com.selrefen.pokercalc.resources.tab_equity
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The single active seat that clearly leads in equity, or null on a tie, when fewer than
 * two players are active, or when the result does not match the current players.
 */
internal fun leadPlayer(state: EquityUiState): Int? {
    // The size check keeps a result from an earlier player list from being read by current seat
    // indices.
    val result = state.result
        ?.takeIf { it.players.size == state.players.size && state.activeCount >= 2 }
        ?: return null
    // Folded seats are left out, so a folded player is never reported as the leader.
    val active = state.players.indices.filter { !state.players[it].folded }
    // This is null when every seat has folded.
    val max = active.maxByOrNull { result.players[it].equity } ?: return null
    val top = result.players[max].equity
    // Equities within 1e-9 of the top count as tied, so rounding noise cannot crown a false
    // leader; for example, 0.5 and 0.4999999999995 give two tied seats and a null result.
    val tied = active.count { result.players[it].equity >= top - 1e-9 }
    return if (tied == 1) max else null
}

/**
 * One full player row inside a ledger section, keyed to the seat colour of [index].
 *
 * [highlighted] is forwarded to the section to mark this row.
 */
@Composable
fun PlayerRow(
    index: Int,
    player: PlayerInput,
    state: EquityUiState,
    equity: PlayerEquity,
    vm: EquityViewModel,
    highlighted: Boolean = false,
    lead: Boolean,
    top: @Composable () -> Unit = {},
) {
    val marker = PokerTheme.colors.player(index)
    val mode = state.effectiveMode(player)
    // The remembered flag keeps this row's menu open or closed across recompositions.
    val menu = remember { mutableStateOf(false) }

    LedgerSection(title = null, highlighted = highlighted) {
        PlayerRowContent(top, player, menu, equity, state, marker, index, vm, mode, lead, this)
    }
}

/** Column count for the given window width: 3 below the medium width, else 6. */
fun compactFrom(windowWidth: Dp): Int =
    if (windowWidth < FloplineTokens.Space.windowMedium) 3 else 6

/** Equity summary section; the result is shown only when it matches the current players. */
@Composable
private fun EquitySummary(state: EquityUiState, lead: Int?) {
    val colors = PokerTheme.colors
    val result = state.result?.takeIf { it.players.size == state.players.size }

    LedgerSection(title = stringResource(Res.string.tab_equity)) {
        EquitySummaryContent(state, result, colors, lead, this)
    }
}

/** Compact variant of [PlayerRow]. */
@Composable
fun CompactPlayerRow(
    index: Int,
    player: PlayerInput,
    state: EquityUiState,
    equity: PlayerEquity,
    vm: EquityViewModel,
    lead: Boolean,
    top: @Composable () -> Unit = {},
) {
    val colors = PokerTheme.colors
    val mode = state.effectiveMode(player)
    val menu = remember { mutableStateOf(false) }

    LedgerSection(title = null, divider = true) {
        CompactPlayerRowContent(top, player, mode, state, index, menu, colors, vm, equity, lead, this)
    }
}

/** Hits-button label keyed by the number of known board cards. */
internal fun hitsButtonLabel(knownBoardCount: Int): StringResource =
    when (knownBoardCount) {
        0 -> Res.string.hits_button_flop
        // Only 0 and 3 have their own labels; any other count, including 1, 2, 4 or 5, falls
        // through to the river label.
        3 -> Res.string.hits_button_turn
        else -> Res.string.hits_button_river
    }
