package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.selrefen.pokercalc.ui.theme.FloplineTokens

private val Space_2 = FloplineTokens.Space

const val SUMMARY_FROM_PLAYERS = 3

@Composable
fun EquityScreen(
    state: EquityUiState,
    vm: EquityViewModel,
    contentPadding: PaddingValues,
    part: EquityPart = EquityPart.ALL,
) {
    // A shown overlay takes the place of the rest of the screen.
    if (part != EquityPart.INPUTS && part != EquityPart.SPOT && Overlay(state, vm, contentPadding)) return
    // TOOLS draws the tools pane alone, and only when no overlay took the screen first.
    if (part == EquityPart.TOOLS) { ToolsPane(state, vm, contentPadding); return }
    // Inline tools show only for ALL, and only SPOT sets bench; INPUTS gets neither.
    EquityInputs(state, vm, contentPadding, withTools = part == EquityPart.ALL, bench = part == EquityPart.SPOT)
}
