package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.HitStats
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.StreetHits
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.hits_button_flop
import com.selrefen.pokercalc.resources.hits_button_river
import com.selrefen.pokercalc.resources.hits_button_turn
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * What hits on the next street for one player: the share of deals that give each made hand and
 * each draw, from [HitStats.nextStreet]. Preflop the next street is the flop, on the flop the
 * turn, on the turn the river.
 *
 * With [onClose] the screen has a back action and system back closes it; without, it is a pane
 * inside another layout.
 */
@Composable
fun HitStatsScreen(
    targetLabel: String,
    holeCards: PlayerHand,
    board: List<Card>,
    deadCards: Long,
    showOdds: Boolean,
    contentPadding: PaddingValues,
    onClose: (() -> Unit)? = null,
) {
    if (onClose != null) {
        NavigationBackHandler(rememberNavigationEventState(NavigationEventInfo.None), onBackCompleted = onClose)
    }
    // Enumerating or sampling the next street takes a moment, so it runs off the main thread and
    // again whenever the hand, the board or the dead cards change. A hand the engine refuses
    // (an empty range, a card that is also dead) leaves no hits.
    val hits by produceState<StreetHits?>(null, holeCards, board, deadCards) {
        value = null
        value = withContext(Dispatchers.Default) {
            runCatching { HitStats.nextStreet(holeCards, board, deadCards) }.getOrNull()
        }
    }
    // The street after the known board: 0 cards → flop, 3 → turn, anything else → river.
    val title = stringResource(
        when (board.size) {
            0 -> Res.string.hits_button_flop
            3 -> Res.string.hits_button_turn
            else -> Res.string.hits_button_river
        },
    )
    // Read here, in composition, so a new result recomposes the list.
    val current = hits
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("hit-stats"),
        contentPadding = PaddingValues(
            start = FloplineTokens.Space.gutterPhone,
            end = FloplineTokens.Space.gutterPhone,
            top = contentPadding.calculateTopPadding(),
            bottom = contentPadding.calculateBottomPadding() + FloplineTokens.Space.lg,
        ),
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onClose != null) {
                    IconAction(
                        stringResource(Res.string.back),
                        onClose,
                        Modifier.testTag("hits-close"),
                        icon = ComposableSingletonsHitStatsScreenKt.backIcon,
                    )
                }
                Text(
                    targetLabel,
                    Modifier.weight(1f),
                    style = FloplineType.titleLg,
                    maxLines = 1,
                )
                Text(title, style = FloplineType.labelMd, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        val shown = current ?: return@LazyColumn
        // Made hands come in engine order, strongest first; every category reached is listed.
        item(content = ComposableSingletonsHitStatsScreenKt.madeHandsHeader)
        items(shown.made.entries.toList(), key = { "made-${it.key.name}" }) { (made, share) ->
            HitLine(madeName(made), formatEquity(share, showOdds), "hit-${made.name}")
        }
        if (shown.draws.isNotEmpty()) {
            item(content = ComposableSingletonsHitStatsScreenKt.drawsHeader)
            items(shown.draws.entries.toList(), key = { "draw-${it.key.name}" }) { (draw, share) ->
                HitLine(drawName(draw), formatEquity(share, showOdds), "hit-${draw.name}")
            }
        }
    }
}

/** One category with its share of the next street's deals. */
@Composable
private fun HitLine(name: String, share: String, tag: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = FloplineTokens.Space.xxs)
            .testTag(tag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, Modifier.weight(1f), style = FloplineType.bodyMd)
        Text(share, style = FloplineType.monoMd)
    }
}
