/*
 * Builds a dialog that previews a summary card of the equity state and sends it as a PNG image.
 * ShareImageDialog records the card's drawing into a GraphicsLayer on every draw pass. Its send
 * button turns that layer into a bitmap, encodes it and passes the bytes to the share sink, which
 * is LocalShareImage when provided and the platform sink from rememberShareImage otherwise.
 * ShareCard fixes the font scale at 1 and lays out the header, board, dead cards, one row per
 * seat, an optional distribution graph, notes and a method line. shareImage is a standalone
 * suspend form of the same capture path that also logs a telemetry event.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.components.encodePng
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selrefen.pokercalc.engine.EquityDistribution
import com.selrefen.pokercalc.engine.PlayerEquity
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.app_name
import com.selrefen.pokercalc.resources.board
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.dead_cards
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.random_hand
import com.selrefen.pokercalc.resources.range_any
import com.selrefen.pokercalc.resources.share_failed
import com.selrefen.pokercalc.resources.share_image_title
import com.selrefen.pokercalc.resources.share_section_graph
import com.selrefen.pokercalc.resources.share_send
import com.selrefen.pokercalc.resources.tie_value
import com.selrefen.pokercalc.resources.win_value
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.InkRule
import com.selrefen.pokercalc.ui.components.CardSlot
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatOdds
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.components.rememberShareImage
import com.selrefen.pokercalc.ui.range.SubrangeEquityLine
import com.selrefen.pokercalc.ui.range.subrangeStats
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Encodes the recorded graphics [layer] to a PNG and hands the bytes to [share]; a capture/encode
 * failure sets [failed] instead.
 */
internal suspend fun shareImage(
  share: (ByteArray) -> Unit,
  dismiss: () -> Unit,
  layer: GraphicsLayer,
  failed: MutableState<Boolean>,
) {
  // runCatching turns any exception from toImageBitmap or encodePng into null, and a null PNG from
  // encodePng takes the same path: failed becomes true and the function returns without logging,
  // sharing or dismissing.
  val png =
    runCatching { encodePng(layer.toImageBitmap()) }.getOrNull() ?: return run { failed.value = true }
  // The event is logged only after encoding has succeeded and before share runs; it carries the
  // method label but none of the image bytes.
  Telemetry.event("share", "method" to "image")
  share(png)
  // Dismissal follows share, so if share throws, the exception leaves this function and dismiss is
  // not called.
  dismiss()
}

/** Overrides the platform share sink when provided; when null, [rememberShareImage] is used. */
val LocalShareImage = staticCompositionLocalOf<((ByteArray) -> Unit)?> { null }

/**
 * Preview-then-share dialog: shows the share card, optionally with the equity graph, and hands
 * the captured image to the share sink.
 */
@Composable
fun ShareImageDialog(state: EquityUiState, onDismiss: () -> Unit) {
    val result = state.result
    val players = state.players
    // Recomputed only when the result or the players change.
    val distributions = remember(result, players) { state.distributions() }
    val platformShare = rememberShareImage()
    // A provided LocalShareImage takes precedence, but rememberShareImage is still called on every
    // composition, so the composable call order is the same in both cases.
    val share = LocalShareImage.current ?: platformShare
    // The layer persists across recompositions and is refilled by the card's drawWithContent
    // below, so it holds whatever the card drew last; the send button captures that content.
    val layer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // The graph toggle starts on only when the state's distribution panel is open and at least one
    // distribution exists; remember keeps the user's later toggles across recompositions.
    var includeGraph by remember { mutableStateOf(state.distributionOpen && distributions.isNotEmpty()) }
    // Set after a failed capture or share; nothing in this dialog resets it to false, so the error
    // text stays visible through later attempts.
    var failed by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth is off, so the Surface's own padding and its 440 dp cap set the
    // width instead of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.exposeTestTags()
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .widthIn(max = 440.dp),
            shape = RectangleShape,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = BorderStroke(1.dp, PokerTheme.colors.ink),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(Res.string.share_image_title), style = FloplineType.titleLg)
                // Without distributions the chip is hidden, and includeGraph, which then started
                // false, stays false.
                if (distributions.isNotEmpty()) {
                    InkChip(
                        selected = includeGraph,
                        onClick = { includeGraph = !includeGraph },
                        modifier = Modifier.testTag("share-graph"),
                    ) { Text(stringResource(Res.string.share_section_graph)) }
                }
                Spacer(Modifier.height(8.dp))
                // weight with fill = false lets the preview shrink and scroll when the content is
                // taller than the dialog, so the cancel and send row below it stays on screen.
                Box(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    // Records the card into the layer while drawing it, so it can be captured on share.
                    Box(
                        Modifier
                            .drawWithContent {
                                // Each draw pass re-records the card content into the layer and
                                // then draws that layer, so the pixels on screen are the pixels
                                // that get captured.
                                layer.record { this@drawWithContent.drawContent() }
                                drawLayer(layer)
                            }
                            .testTag("share-card"),
                    ) {
                        // Toggling includeGraph recomposes the card, which redraws and re-records
                        // the layer, so the next capture matches the chip's current state.
                        ShareCard(state, if (includeGraph) distributions else emptyList())
                    }
                }
                if (failed) {
                    Text(
                        stringResource(Res.string.share_failed),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextAction(stringResource(Res.string.cancel), onDismiss)
                    Spacer(Modifier.width(8.dp))
                    InkButton(
                        modifier = Modifier.testTag("share-send"),
                        onClick = {
                            scope.launch {
                                // Capture and encoding run in the composition's coroutine scope;
                                // any Throwable from toImageBitmap, encodePng (a null PNG fails
                                // checkNotNull) or the share sink sets failed and keeps the dialog
                                // open. This path logs no telemetry event.
                                try {
                                    val bitmap = layer.toImageBitmap()
                                    share(checkNotNull(encodePng(bitmap)))
                                    // Reached only when share returned without throwing.
                                    onDismiss()
                                } catch (e: Throwable) {
                                    failed = true
                                }
                            }
                        },
                    ) { Text(stringResource(Res.string.share_send)) }
                }
            }
        }
    }
}

/**
 * The card the dialog captures. It renders with the font scale fixed at 1, so the capture does not
 * depend on the user's font scale.
 */
@Composable
fun ShareCard(state: EquityUiState, distributions: List<Pair<Int, EquityDistribution>>) {
    val density = LocalDensity.current
    // The new Density keeps the screen's pixel density but forces fontScale to 1, so sp text sizes
    // resolve the same for every user while dp sizes still follow the device.
    CompositionLocalProvider(LocalDensity provides Density(density.density, 1f)) { ShareCardContent(state, distributions) }
}

@Composable
private fun ShareCardContent(
    state: EquityUiState,
    distributions: List<Pair<Int, EquityDistribution>>,
) {
    // A result computed for a different number of players is treated as null, because per-seat
    // equity is looked up by index; with no result, no leader, equities or method line are shown.
    val result = state.result?.takeIf { it.players.size == state.players.size }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val rule = PokerTheme.colors.ink
    // The theme background is painted inside the captured box, so the image carries it rather than
    // the dialog's surface colour.
    Column(Modifier.background(MaterialTheme.colorScheme.background).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Header: app mark, app name and game.
            Row(verticalAlignment = Alignment.CenterVertically) {
                SuitIcon(suit = Card.SPADES, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(Res.string.app_name), style = FloplineType.titleMd)
                Text("  ·  ${gameName(state.game)}", color = muted, style = FloplineType.titleMd)
            }
            // Empty board slots are dropped, so the filled cards are packed to the left; with no
            // cards at all, the board row is omitted.
            val board = state.board.filterNotNull()
            if (board.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(Res.string.board), color = muted, style = FloplineType.sectionLabel,
                        modifier = Modifier.width(56.dp),
                    )
                    board.forEach { c -> CardSlot(card = c, width = 30.dp) }
                }
            }
            // Each dead card appears in its toString form, separated by single spaces.
            if (state.dead.isNotEmpty()) {
                Text(
                    "${stringResource(Res.string.dead_cards)}: ${state.dead.joinToString(" ")}",
                    color = muted, style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only a clear leader among the active players is highlighted; a tie (within 1e-9)
            // highlights no one.
            val best: Int? = result?.let { r ->
                state.players.indices.filter { !state.players[it].folded }.maxByOrNull { r.players[it].equity }
                    ?.takeIf { b ->
                        state.players.indices.filter { p -> !state.players[p].folded }
                            .count { p -> r.players[p].equity >= r.players[b].equity - 1e-9 } == 1
                    }
            }
            // Example for the leader: active equities 0.5, 0.3 and 0.2 give a count of 1, so seat
            // 0 is highlighted; equities 0.4, 0.4 and 0.2 give a count of 2, so best is null.
            // Folded seats never take part.
            state.players.forEachIndexed { i, p ->
                InkRule()
                // Every seat gets a row, folded ones included; getOrNull gives a null equity when
                // there is no usable result.
                SharePlayerRow(state, i, p, result?.players?.getOrNull(i), isBest = best == i)
            }
            // The graph section appears only when the caller passed distributions, which the
            // dialog does only while includeGraph is on.
            if (distributions.isNotEmpty()) {
                InkRule()
                // The curves are built once here and shared by the chart and the bucket summary,
                // which also both receive state.activeCount.
                val curves = distributionCurves(state, distributions)
                EquityDistributionChart(curves, state.activeCount)
                DistributionBuckets(curves, state.activeCount)
            }
            // Blank notes are omitted, and longer notes are cut to six lines with an ellipsis so
            // the card's height stays bounded.
            if (state.notes.isNotBlank()) {
                Text(
                    state.notes, style = MaterialTheme.typography.bodySmall, maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The method line is derived from the result, so it is left out when no matching
            // result exists.
            if (result != null) {
                Text(methodText(result), color = muted, style = FloplineType.monoSm)
            }
    }
}

/**
 * One seat's block: a name line with a status or equity figure, a line with its cards or range
 * plus the win/tie split, and an equity bar.
 */
@Composable
private fun SharePlayerRow(
    state: EquityUiState,
    index: Int,
    p: PlayerInput,
    equity: PlayerEquity?,
    isBest: Boolean,
) {
    // The seat index selects the colour of the small square marker.
    val accent = PokerTheme.colors.player(index)
    val colors = PokerTheme.colors
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(accent))
            Spacer(Modifier.width(8.dp))
            Text(playerLabel(state, index), style = FloplineType.titleSm, modifier = Modifier.weight(1f))
            // Folded takes precedence over an available equity; with neither, nothing is drawn to
            // the right of the name.
            when {
                p.folded -> Text(stringResource(Res.string.folded), color = muted, style = MaterialTheme.typography.titleMedium)
                // showOdds switches between odds and percent formatting of the same equity value;
                // the leading seat gets the highlighter background with onAccent text.
                equity != null -> Text(
                    text = if (state.showOdds) formatOdds(equity.equity) else formatPercent(equity.equity),
                    modifier = Modifier.highlighter(isBest, colors.accent),
                    style = FloplineType.figureMd,
                    color = if (isBest) colors.onAccent else colors.ink,
                )
            }
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(Modifier.weight(1f)) {
                val cards = p.cards.filterNotNull()
                // effectiveMode decides between range and card display, rather than the player's
                // stored mode field alone.
                if (state.effectiveMode(p) == InputMode.RANGE) {
                    Column {
                        // Full range notation, capped at three lines.
                        Text(
                            if (p.range.isEmpty()) stringResource(Res.string.range_any) else p.range.toNotation(),
                            style = FloplineType.monoMd, maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The subrange line appears only when the tags cover something in this
                        // range; the per-range breakdown is taken from the result by seat index
                        // under the same player-count check as the card's result, and it may be
                        // null.
                        if (!p.tags.isEmptyFor(p.range)) {
                            val breakdown = state.result?.takeIf { it.players.size == state.players.size }?.ranges?.getOrNull(index)
                            val stats = subrangeStats(p.range, p.tags, breakdown)
                            SubrangeEquityLine(stats, state.subrangeNames, modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                } else if (cards.isEmpty()) {
                    // A cards-mode player with no cards chosen is shown as a random hand.
                    Text(stringResource(Res.string.random_hand), color = muted, style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // This loop iterates p.cards rather than the filtered list, so empty slots
                        // reach CardSlot as null and keep their positions.
                        p.cards.forEach { c -> CardSlot(card = c, width = 26.dp) }
                    }
                }
            }
            // Win and tie are always shown as percentages, whatever showOdds is set to.
            if (equity != null && !p.folded) {
                Text(
                    stringResource(Res.string.win_value, formatPercent(equity.win)) + "  " +
                        stringResource(Res.string.tie_value, formatPercent(equity.tie)),
                    color = muted, style = FloplineType.monoSm, modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // The bar appears only for seats that have a result and are still in the hand.
        if (equity != null && !p.folded) {
            Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp).background(colors.hairline)) {
                // The fill fraction is the equity clamped to 0..1; for example, 0.62 fills 62% of
                // the track width, and values outside the range cannot overflow the track.
                Box(Modifier.fillMaxHeight().fillMaxWidth(equity.equity.toFloat().coerceIn(0f, 1f)).background(colors.ink))
            }
        }
    }
}
