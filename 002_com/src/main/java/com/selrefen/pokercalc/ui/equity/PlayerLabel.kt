package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.player_n
import org.jetbrains.compose.resources.stringResource

/** A player's label — their name if given and not blank, else their seat ("Player N"). */
@Composable
fun playerLabel(state: EquityUiState, index: Int): String =
  state.players.getOrNull(index)?.name?.takeIf { it.isNotBlank() }
    ?: stringResource(Res.string.player_n, index + 1)
