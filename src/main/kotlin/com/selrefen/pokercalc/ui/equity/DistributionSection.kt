/*
 * Renders the equity-distribution section: a header with a gated show/hide toggle and, when open,
 * a step chart, an inspect readout and per-player bucket bars. DistributionSection checks the open
 * flag against the Pro gate, then builds the curves once with distributionCurves and passes them
 * to the chart, the readout and the bars. It also holds the inspected board fraction. The chart's
 * tap and drag handlers report new fractions back, and that state feeds both the chart's marker
 * and the readout. The chart's drawing and its touch mapping share the CHART_LEFT and CHART_RIGHT
 * gutters. The bars, legend, bands and names all index the four buckets by the same position,
 * strong first and air last.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.EquityBucket
import com.selrefen.pokercalc.engine.EquityDistribution
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.bucket_air
import com.selrefen.pokercalc.resources.bucket_good
import com.selrefen.pokercalc.resources.bucket_strong
import com.selrefen.pokercalc.resources.bucket_weak
import com.selrefen.pokercalc.resources.distribution
import com.selrefen.pokercalc.resources.distribution_average
import com.selrefen.pokercalc.resources.distribution_axis
import com.selrefen.pokercalc.resources.distribution_hint
import com.selrefen.pokercalc.resources.distribution_hint_pointer
import com.selrefen.pokercalc.resources.distribution_readout
import com.selrefen.pokercalc.resources.hide
import com.selrefen.pokercalc.resources.show
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.pro.LocalProGate
import com.selrefen.pokercalc.ui.pro.ProFrameAction
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

// The canvas reserves a gutter on each side of the plot: the left one holds
// the y-axis labels.
private val CHART_LEFT = 36.dp
/**
 * The canvas drawing and the tap and drag handlers in EquityDistributionChart both read these
 * gutters, so changing one moves the plot and the touch mapping together.
 */
private val CHART_RIGHT = 6.dp

/** Resolve the per-player distribution curves, each with its own label and line color. */
@Composable
fun distributionCurves(
    state: EquityUiState,
    distributions: List<Pair<Int, EquityDistribution>>,
): List<DistributionCurve> = distributions.map { (player, distribution) ->
    DistributionCurve(
        player = player,
        label = playerLabel(state, player),
        color = PokerTheme.colors.player(player),
        distribution = distribution,
    )
}

/** The equity-distribution section: a header with a Pro-gated show/hide toggle; when open,
 * the chart, the inspect readout and the bucket summary. */
@Composable
fun DistributionSection(
    state: EquityUiState,
    distributions: List<Pair<Int, EquityDistribution>>,
    vm: EquityViewModel,
) {
    // The section only counts as open when the graph is unlocked.
    val open = state.distributionOpen && LocalProGate.current.allows(ProFeature.EQUITY_GRAPH)
    val locked = !open
    // The toggle writes the inverse of the gated open value, not of state.distributionOpen, so its
    // label and its effect always agree.
    LedgerSection(
        stringResource(Res.string.distribution),
        actions = {
            ProFrameAction(
                label = stringResource(if (open) Res.string.hide else Res.string.show),
                feature = ProFeature.EQUITY_GRAPH,
                tag = "distribution-toggle",
                onUnlocked = { vm.setDistributionOpen(!open) },
            )
        },
    ) {
            // When closed, only the header shows. This return also skips the remember below, so
            // the marker state is dropped while closed and reopening starts with nothing
            // inspected.
            if (!open) return@LedgerSection
            Text(
                pointerAwareString(Res.string.distribution_hint, Res.string.distribution_hint_pointer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = FloplineType.bodySm,
            )
            Spacer(Modifier.height(FloplineTokens.Space.sm))
            // The chart plots every active player's curve.
            val curves = distributionCurves(state, distributions)
            // Inspected board-fraction, or null when nothing is inspected.
            var marker by remember { mutableStateOf<Float?>(null) }
            // The chart is faded to 60% opacity while a calculation runs, so the previous curves
            // stay visible but dimmed.
            EquityDistributionChart(
                curves = curves,
                activePlayers = state.activeCount,
                modifier = Modifier.alpha(if (state.calculating) 0.6f else 1f),
                // Tap-to-inspect: the marker draws on the plot and the per-player readout
                // appears beneath it.
                marker = marker,
                onMarker = { marker = it },
            )
            // The readout exists only while a fraction is inspected. It uses the same curves list
            // as the chart, so its rows match the dots drawn on the plot.
            marker?.let { MarkerReadout(curves, it, state.showOdds) }
            Spacer(Modifier.height(FloplineTokens.Space.sm))
            // The bars use state.activeCount, the same player count the chart uses for its band
            // thresholds, so the bars and bands agree.
            DistributionBuckets(curves, state.activeCount, state.showOdds)
    }
}

/** The inspect readout: each player's equity at the inspected spot, next to their color swatch. */
@Composable
private fun MarkerReadout(
    curves: List<DistributionCurve>,
    x: Float,
    showOdds: Boolean,
) {
    // There is one row per curve, in curve order. The fraction x lies in 0..1 and shows as a whole
    // percent: 0.25 becomes 25%, paired with that curve's equityAt value at the same fraction.
    Column(
        modifier = Modifier.padding(top = 8.dp).testTag("distribution-readout"),
    ) {
        for (curve in curves) {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(curve.color))
                Spacer(Modifier.width(8.dp))
                Text(
                    "${curve.label}: ${
                        stringResource(
                            Res.string.distribution_readout,
                            formatPercent(x.toDouble(), 0),
                            formatEquity(curve.distribution.equityAt(x.toDouble()), showOdds),
                        )
                    }",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Per-player bucket-share bars under the chart. */
@Composable
fun DistributionBuckets(
    curves: List<DistributionCurve>,
    activePlayers: Int,
    showOdds: Boolean = false,
) {
    // Index b means the same bucket everywhere here: the shares from buckets(), the palette colour
    // and bucketNames() are all read by position.
    val palette = PokerTheme.colors.buckets
    val names = bucketNames()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (curve in curves) {
            // buckets() is computed per curve for the active player count. Its entries serve both
            // as bar weights and as the percentages in the text line below.
            val shares = curve.distribution.buckets(activePlayers)
            Column {
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(curve.color))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        curve.label,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        stringResource(Res.string.distribution_average, formatEquity(curve.distribution.average, showOdds)),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The track spans the full width, and weighted children split it in proportion to
                // their weights. Shares 0.5, 0.3 and 0.2 give segments of 50%, 30% and 20%, and
                // the segments fill the bar even if the shares do not sum to exactly 1.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    // Zero shares are skipped because Compose's weight modifier rejects a weight
                    // of zero. The text line below still lists them as 0%.
                    shares.forEachIndexed { b, share ->
                        if (share > 0) {
                            Box(
                                Modifier
                                    .weight(share.toFloat())
                                    .fillMaxHeight()
                                    .background(palette[b]),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(2.dp))
                // Each player's bucket shares as text, tagged per player.
                Text(
                    text = shares.indices.joinToString("  ·  ") { b ->
                        "${names[b]} ${formatPercent(shares[b], 0)}"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("distribution-buckets-${curve.player}"),
                )
            }
        }
        // One legend serves every player, because the thresholds depend only on the player count.
        BucketLegend(activePlayers)
    }
}

/**
 * Display names in bucket index order. This order must match PokerTheme.colors.buckets and the
 * entries returned by buckets(), which are read by the same index.
 */
@Composable
private fun bucketNames(): List<String> = listOf(
    stringResource(Res.string.bucket_strong),
    stringResource(Res.string.bucket_good),
    stringResource(Res.string.bucket_weak),
    stringResource(Res.string.bucket_air),
)

@Composable
private fun BucketLegend(activePlayers: Int) {
    // Indices 0 to 2 are read as descending cut points, so thresholds() must return at least three
    // values. With cut points 0.7, 0.5 and 0.3, the legend reads ≥ 70%, 50%–70%, 30%–50% and <
    // 30%.
    val t = EquityBucket.thresholds(activePlayers).map { formatPercent(it, 0) }
    val names = bucketNames()
    val ranges = listOf(
        "≥ ${t[0]}",
        "${t[1]}–${t[0]}",
        "${t[2]}–${t[1]}",
        "< ${t[2]}",
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        names.forEachIndexed { b, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each swatch uses the same palette index as the bars and chart bands, so the
                // colours match across all three.
                Box(Modifier.size(8.dp).background(PokerTheme.colors.buckets[b]))
                Spacer(Modifier.width(4.dp))
                Text(
                    "$name ${ranges[b]}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Step chart of one or more equity distributions, drawn over colored bands that
 * mark the four buckets at the active player count's thresholds.
 *
 * [marker] is the inspected board-fraction: a vertical line at it with a dot on
 * each curve's value. A tap or horizontal drag on the plot reports a new
 * fraction via [onMarker]. Omit [onMarker] for a read-only chart.
 */
@Composable
fun EquityDistributionChart(
    curves: List<DistributionCurve>,
    activePlayers: Int,
    modifier: Modifier = Modifier,
    marker: Float? = null,
    onMarker: ((Float) -> Unit)? = null,
) {
    val colors = PokerTheme.colors
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val markerColor = MaterialTheme.colorScheme.onSurface
    val bandPalette = colors.buckets
    val thresholds = EquityBucket.thresholds(activePlayers)
    val axis = stringResource(Res.string.distribution_axis)
    val summary = curves.joinToString("; ") {
        "${it.label} ${formatPercent(it.distribution.average)}"
    }
    // Tap-to-inspect: translate the tap/drag x into a board-fraction.
    val currentOnMarker = rememberUpdatedState(onMarker)
    // With no callback, the chart attaches no pointer input at all, which leaves it read-only.
    val chartTap = if (onMarker == null) {
        Modifier
    } else {
        Modifier
            .pointerInput(Unit) {
                // The fraction is measured against the plot, not the canvas. Where CHART_LEFT is
                // 36 px and the plot is 300 px wide, a tap at x = 186 gives (186 − 36) / 300 =
                // 0.5. Taps in either gutter clamp to 0 or 1.
                val left = CHART_LEFT.toPx()
                val width = size.width - left - CHART_RIGHT.toPx()
                detectTapGestures { offset ->
                    currentOnMarker.value?.invoke(((offset.x - left) / width).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // Drags use a separate handler with the same mapping as taps, so a horizontal drag
                // moves the marker continuously while the finger moves.
                val left = CHART_LEFT.toPx()
                val width = size.width - left - CHART_RIGHT.toPx()
                detectHorizontalDragGestures { change, _ ->
                    currentOnMarker.value?.invoke(((change.position.x - left) / width).coerceIn(0f, 1f))
                }
            }
    }
    Column(modifier = modifier) {
        // The height is fixed and the width fills the parent. The plot is therefore always 190 − 8
        // − 18 = 164 dp tall, while plotW changes with the available width.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(190.dp)
                // The canvas is opaque to accessibility, so the per-player averages are
                // exposed as its content description.
                .testTag("distribution-chart")
                .semantics { contentDescription = summary }
                .then(chartTap),
        ) {
            // The plot spans leftPad to leftPad + plotW across and topPad to topPad + plotH down.
            // The bottom pad leaves room for the x tick labels.
            val leftPad = CHART_LEFT.toPx()
            val topPad = 8.dp.toPx()
            val bottomPad = 18.dp.toPx()
            val plotW = size.width - leftPad - CHART_RIGHT.toPx()
            val plotH = size.height - topPad - bottomPad
            // x maps a fraction 0..1 across the plot width. y flips equity so that 1.0 sits at the
            // top edge and 0.0 at the bottom.
            fun x(f: Double) = leftPad + (f * plotW).toFloat()
            fun y(e: Double) = topPad + ((1.0 - e) * plotH).toFloat()

            // Bucket bands, top to bottom: strong, good, weak, air.
            val bounds = doubleArrayOf(1.0, thresholds[0], thresholds[1], thresholds[2], 0.0)
            // The bounds descend, so y(bounds[b + 1]) lies below y(bounds[b]) and every band
            // height is positive. Band b runs from bounds[b] down to bounds[b + 1].
            for (b in 0..3) {
                drawRect(
                    color = bandPalette[b].copy(alpha = 0.12f),
                    topLeft = Offset(leftPad, y(bounds[b])),
                    size = Size(plotW, y(bounds[b + 1]) - y(bounds[b])),
                )
            }

            // Horizontal grid lines + y labels (right-aligned in the left gutter).
            for (e in bounds) {
                // Grid lines sit at all five bounds, so the y labels mark the plot's top and
                // bottom edges plus the three thresholds.
                drawLine(gridColor, Offset(leftPad, y(e)), Offset(leftPad + plotW, y(e)), strokeWidth = 1.dp.toPx())
                val lbl = measurer.measure(formatPercent(e, 0), labelStyle)
                // Each label is centred on its line, then clamped so that the 100% label at the
                // top and the 0% label at the bottom stay inside the canvas.
                val ly = (y(e) - lbl.size.height / 2f).coerceIn(0f, size.height - lbl.size.height)
                drawText(lbl, topLeft = Offset(leftPad - 4.dp.toPx() - lbl.size.width, ly))
            }

            // x-axis labels 0%..100%; the last one is right-aligned so it stays
            // inside the canvas, the inner ones are centered on their tick.
            for (i in 0..4) {
                val f = i / 4.0
                val lbl = measurer.measure(formatPercent(f, 0), labelStyle)
                // The 0% label starts at its tick rather than centring on it, so it does not reach
                // back into the y-label gutter.
                val lx = when (i) {
                    0 -> x(f)
                    4 -> x(f) - lbl.size.width
                    else -> x(f) - lbl.size.width / 2f
                }
                // Tick labels sit 2 dp below the plot's bottom edge, inside the space bottomPad
                // reserves.
                drawText(lbl, topLeft = Offset(lx, topPad + plotH + 2.dp.toPx()))
            }

            // Step curve per player: each equity level spans its share of the x-axis.
            val strokeStyle = Stroke(
                width = 2.5f.dp.toPx(),
                join = StrokeJoin.Round,
            )
            for (curve in curves) {
                val eq = curve.distribution
                val path = Path()
                // sTop is the running total of shares, which is the x where the current level
                // begins. Equities [0.9, 0.4] with shares [0.25, 0.75] trace (0, 0.9) to (0.25,
                // 0.9), drop to (0.25, 0.4), then run to (1.0, 0.4).
                var sTop = 0.0
                // equities[0] is read before the loop, so every drawn distribution needs at least
                // one level.
                path.moveTo(x(0.0), y(eq.equities[0]))
                for (i in 0 until eq.size) {
                    // This lineTo draws the vertical step, at the same x, from the previous level
                    // to the new one.
                    path.lineTo(x(sTop), y(eq.equities[i]))
                    sTop += eq.shares[i]
                    // The clamp stops rounding in the summed shares from pushing the last segment
                    // past the plot's right edge.
                    path.lineTo(x(sTop.coerceAtMost(1.0)), y(eq.equities[i]))
                }
                drawPath(path, curve.color, style = strokeStyle)
            }

            // The inspected position: a vertical line over the bands and a dot on
            // each curve's value at that x.
            if (marker != null) {
                // A marker set through the gesture handlers is clamped to 0..1. The line spans
                // only the plot height and stops above the tick labels.
                val mx = x(marker.toDouble())
                drawLine(markerColor.copy(alpha = 0.6f), Offset(mx, topPad), Offset(mx, topPad + plotH), strokeWidth = 1.5f.dp.toPx())
                val ring = 4.dp.toPx()
                for (curve in curves) {
                    // The dot uses the same equityAt value that MarkerReadout prints, so each dot
                    // matches its player's readout row.
                    val e = curve.distribution.equityAt(marker.toDouble())
                    drawCircle(color = curve.color, radius = ring, center = Offset(mx, y(e)))
                }
            }
        }
        // x-axis caption (right-aligned below the tick labels).
        Text(
            axis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
        )
    }
}
