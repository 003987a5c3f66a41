/*
 * Shows the preflop equity screen for a hand range. Without a flop atlas from the composition it
 * shows only an install prompt. Otherwise it computes a PreflopBreakdown for the range and current
 * board and lists the results. A local editing flag switches an animated container between a board
 * editor and a lazy list. Committing the editor reports a three-card FlopSubset or null through
 * onSubset, and the caller's new subset restarts the computation through the produceState keys.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.drag_to_place
import com.selrefen.pokercalc.resources.draws_title
import com.selrefen.pokercalc.resources.flop_cards_header
import com.selrefen.pokercalc.resources.install_flop_db_title
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

/**
 * Preflop equity with a board picker and the ledger cards below.
 * Without a FlopAtlas there is nothing to compute.
 */
@Composable
fun PreflopPanel(
    range: HandRange,
    subset: FlopSubset?,
    onSubset: (FlopSubset?) -> Unit,
    onRandomFlop: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    val atlas = LocalFlopAtlas.current
    if (atlas == null) {
        Text(
            stringResource(Res.string.install_flop_db_title),
            modifier.padding(space.xl),
        )
        // Returning here means no editing state is created and no breakdown is computed while the
        // atlas is absent.
        return
    }
    // This flag is local to this composition and is not keyed to subset, so a board change made
    // elsewhere does not close an open editor.
    val editing = remember { mutableStateOf(false) }
    // The initial value is computed synchronously with the same choice between a full board and no
    // board, so a value can exist before the producer runs. Any change to range, subset or atlas
    // cancels the running producer and starts a new one.
    val breakdown by produceState<PreflopBreakdown?>(
        PokerCalcEngine.preflopBreakdown(
            range,
            if (subset != null && subset.isFull()) subset else null,
            atlas,
        ),
        range, subset, atlas,
    ) {
        // Only a full subset moves the work to Dispatchers.Default and passes a cancelled check,
        // so a cancelled producer can stop the engine early. A null or partial board is computed
        // with no board on the producer's own dispatcher.
        value = if (subset != null && subset.isFull()) {
            withContext(Dispatchers.Default) {
                PokerCalcEngine.preflopBreakdown(
                    range,
                    subset,
                    atlas,
                    cancelled = { !coroutineContext.isActive },
                )
            }
        } else {
            PokerCalcEngine.preflopBreakdown(range, null, atlas)
        }
    }
    val customsUi = LocalCustomCategoriesUi.current
    Column(modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = editing.value,
            transitionSpec = {
                (slideInVertically(tween(280, easing = FloplineEase)) { it / 3 } +
                    fadeIn(tween(200))) togetherWith
                    (slideOutVertically(tween(220, easing = FloplineEase)) { -it / 5 } +
                        fadeOut(tween(160)))
            },
            contentKey = { it },
            modifier = Modifier.weight(1f).fillMaxSize(),
            label = "preflopBoard",
        ) { open ->
            if (open) {
                // Exactly three picked cards become a FlopSubset. Any other count, including zero,
                // clears the board with null. Both outcomes close the editor.
                FlightBoardEditor(
                    title = stringResource(Res.string.flop_cards_header),
                    subtitle = stringResource(Res.string.drag_to_place),
                    maxCards = 3,
                    steps = 1,
                    initial = subset?.cards.orEmpty(),
                    onCommit = { picked ->
                        if (picked.size == 3) {
                            onSubset(FlopSubset(picked[0], picked[1], picked[2]))
                        } else {
                            onSubset(null)
                        }
                        editing.value = false
                    },
                    onRandom = onRandomFlop,
                    onRandomSubset = { taken -> FlopSubset.random(taken) },
                    onClose = { editing.value = false },
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = contentPadding,
                ) {
                    item {
                        BoardEntryRow(
                            subset = subset,
                            onRandom = onRandomFlop,
                            onOpenBoard = { editing.value = true },
                            dealing = subset != null && breakdown == null,
                            modifier = Modifier.padding(horizontal = space.lg),
                        )
                    }
                    // This local copy of the delegated state lets the null check below smart-cast
                    // b.
                    val b = breakdown
                    if (b == null) {
                        item { LoadingRow() }
                        // Leaving the list builder here keeps every section below off screen until
                        // a breakdown exists.
                        return@LazyColumn
                    }
                    if (customsUi != null) {
                        item {
                            CustomEquitiesSection(
                                customs = customsUi,
                                onCompute = { o -> atlas.vsCustomEquities(range, subset, o) },
                                modifier = Modifier.padding(horizontal = space.lg),
                            )
                        }
                    }
                    item {
                        Box(Modifier.padding(horizontal = space.lg)) {
                            EquityCard(b.headline, b.sampleNote)
                        }
                    }
                    // The draws section is left out entirely when there are no draw rows.
                    if (b.draws.isNotEmpty()) item {
                        LedgerSection(stringResource(Res.string.draws_title)) {
                            ChanceColumns(b.draws, b)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChanceColumns(rows: List<Triple<String, String, Double>>, b: PreflopBreakdown) {
    BoxWithConstraints {
        // Two side-by-side columns once the width allows it.
        val columns = if (maxWidth >= 560.dp) 2 else 1
        // This is ceiling division. For example, 5 rows in 2 columns gives (5 + 1) / 2 = 3, so the
        // chunks hold 3 and 2 rows. With no rows the result is 0, which is raised to 1 because
        // chunked rejects a size of zero.
        val perColumn = ((rows.size + columns - 1) / columns).coerceAtLeast(1)
        Row(horizontalArrangement = Arrangement.spacedBy(space.lg)) {
            // There can be fewer chunks than columns. For example, a single row at a wide width
            // yields one chunk, which takes the full row width through its weight.
            rows.chunked(perColumn).forEach { chunk ->
                Column(Modifier.weight(1f)) {
                    // Each triple is destructured as tag, name and weight. The weight is passed
                    // both raw and as a fraction computed by the breakdown.
                    chunk.forEach { (tag, name, weight) ->
                        ChanceLine(tag, name, b.fraction(weight), weight)
                    }
                }
            }
        }
    }
}
