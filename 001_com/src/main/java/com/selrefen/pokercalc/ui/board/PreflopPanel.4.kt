package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.flop_types
import com.selrefen.pokercalc.resources.made_hands_title
import com.selrefen.pokercalc.resources.preflop_hint
import com.selrefen.pokercalc.resources.random_flop_header
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

/**
 * Hint, flop-type row and trailing spacer are emitted as one lazy item, so they scroll and
 * recompose as a single unit.
 */
private fun LazyListScope.preflopHintAndTypes(
    subset: FlopSubset,
    onRandomFlop: () -> Unit,
    subsetSheetOpen: MutableState<Boolean>,
    breakdown: PreflopBreakdown?,
) {
    item {
        Text(
            stringResource(Res.string.preflop_hint),
            color = PokerTheme.colors.muted,
            style = FloplineType.bodySm,
        )
        Spacer(Modifier.height(Space.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click lambda is remembered, so FrameAction receives the same instance across
            // recompositions. Clicking only sets the shared sheet flag to true; closing it is
            // handled elsewhere through the same state.
            FrameAction(
                stringResource(Res.string.flop_types) + " ▾",
                remember { { subsetSheetOpen.value = true } },
                Modifier.testTag("flop-types"),
            )
            Spacer(Modifier.width(Space.sm))
            // Without a computed breakdown yet, fall back to the subset's own flop count.
            Text(
                subsetSummary(subset, breakdown?.flops ?: subset.flops().size),
                color = PokerTheme.colors.muted,
                style = FloplineType.monoSm,
                modifier = Modifier.weight(1f).testTag("flop-types-summary"),
            )
            // The summary text takes all leftover width through weight(1f), which pushes this
            // action to the row's end.
            FrameAction(
                stringResource(Res.string.random_flop_header),
                onRandomFlop,
                Modifier.testTag("random-from-types"),
            )
        }
        Spacer(Modifier.height(Space.sm))
    }
}

private fun LazyListScope.preflopCustomItem(
    breakdown: PreflopBreakdown,
    subset: FlopSubset,
    customCategories: CustomCategoriesUi,
    deck: FlopAtlas,
    range: HandRange,
) {
    item { PreflopCustomSection(customCategories, deck, range, subset, breakdown) }
}

private fun LazyListScope.preflopMadeItem(breakdown: PreflopBreakdown) {
    item {
        LedgerSection(
            stringResource(Res.string.made_hands_title),
        ) {
            // Each Triple is (test tag, label, chance). The "pre-made-" prefix keeps tags distinct
            // from the draw columns even when enum names overlap. Rows follow the iteration order
            // of breakdown.made.
            ChanceColumns(
                breakdown.made.entries.map { (k, v) -> Triple("pre-made-${k.name}", madeName(k), v) },
                breakdown,
            )
        }
    }
}

/**
 * This is a ColumnScope composable rather than a list item, so the caller places it inside its own
 * section.
 */
@Composable
private fun ColumnScope.preflopDrawColumns(breakdown: PreflopBreakdown) {
    ChanceColumns(breakdown.draws.entries.map { (k, v) -> Triple("pre-draw-${k.name}", drawName(k), v) }, breakdown)
}
