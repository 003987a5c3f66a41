package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.player_n
import org.jetbrains.compose.resources.stringResource

/** The player's own name if set, otherwise the numbered default label (1-based). */
@Composable
fun playerLabel(state: EquityUiState, index: Int): String =
    state.players.getOrNull(index)?.name?.takeIf(String::isNotBlank)
        ?: stringResource(Res.string.player_n, index + 1)
