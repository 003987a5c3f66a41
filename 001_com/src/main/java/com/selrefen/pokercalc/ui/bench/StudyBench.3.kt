package com.selrefen.pokercalc.ui.bench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bench_tab_graph
import com.selrefen.pokercalc.resources.bench_tab_next_card
import com.selrefen.pokercalc.resources.bench_tab_on_board
import com.selrefen.pokercalc.resources.tab_pot_odds
import com.selrefen.pokercalc.ui.equity.BenchTab
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

/**
 * The when is exhaustive over BenchTab, so adding a tab fails to compile until it is given a label
 * here.
 */
@Composable
private fun benchTabName(tab: BenchTab): String = stringResource(
    when (tab) {
        BenchTab.ON_BOARD -> Res.string.bench_tab_on_board
        BenchTab.NEXT_CARD -> Res.string.bench_tab_next_card
        BenchTab.GRAPH -> Res.string.bench_tab_graph
        // POT_ODDS reuses the general tab_pot_odds string rather than a bench-specific one.
        BenchTab.POT_ODDS -> Res.string.tab_pot_odds
    },
)

@Composable
private fun ScrollPane(
    contentPadding: PaddingValues,
    content: @Composable () -> Unit,
) {
    // Padding comes after verticalScroll, so the insets and gutters scroll with the content
    // instead of shrinking the viewport, which fillMaxSize keeps at full size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = Space.gutterPhone, vertical = Space.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
private fun Hint(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Hint width is capped at 480dp on wide screens, and UI tests find hints by the "bench-hint"
    // tag.
    Text(
        text = text,
        modifier = modifier
            .padding(vertical = Space.md)
            .widthIn(max = 480.dp)
            .testTag("bench-hint"),
        color = PokerTheme.colors.muted,
        style = FloplineType.bodySm,
    )
}
