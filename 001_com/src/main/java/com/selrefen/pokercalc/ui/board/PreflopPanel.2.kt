package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.ui.components.formatProbability
import com.selrefen.pokercalc.ui.range.formatCombos
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlin.math.round

private val Space_2 = FloplineTokens.Space

/**
 * Ширина следует за контейнером: адаптив по ширине контейнера, не экрана/окна.
 * <540 → строки друг под другом; иначе узкие колонки. `BoxWithConstraints` в `Modifier.fillMaxWidth()`.
 */
@Composable
private fun ChanceColumns(
    rows: List<Triple<String, String, Double>>,
    b: PreflopBreakdown,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // 540.dp is compared against this box's own constraints.
        val narrow = maxWidth < 540.dp
        if (narrow) {
            Column {
                rows.forEach { (tag, name, fraction) ->
                    ChanceLine(tag, name, fraction, b.equityCombos(fraction))
                }
            }
        } else {
            Row(Modifier.fillMaxWidth()) {
                rows.forEachIndexed { i, (tag, name, fraction) ->
                    Column(Modifier.weight(1f)) {
                        ChanceLine(tag, name, fraction, b.equityCombos(fraction))
                    }
                    // Gaps go only between columns, never after the last, so the weighted columns
                    // split what remains evenly. Three rows give two gaps.
                    if (i < rows.lastIndex) Spacer(Modifier.width(Space_2.md))
                }
            }
        }
    }
}

/**
 * Подпись и доля строкой выше, под ними полоска и ≈комбо.
 */
@Composable
private fun ChanceLine(
    tag: String,
    name: String,
    fraction: Double,
    combos: Double,
) {
    val c = PokerTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp)
                .padding(vertical = Space_2.xs)
                .testTag(tag),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name takes all width left over, wrapping to two lines then ellipsizing, so the
            // percentage is never squeezed.
            Text(
                name,
                style = FloplineType.bodyMd,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(Space_2.sm))
            Text(
                formatProbability(fraction),
                style = FloplineType.figureSm,
                textAlign = TextAlign.End,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The outer box is the hairline track at full weight; the inner box is the filled
            // share.
            Box(
                Modifier
                    .weight(1f)
                    .height(2.dp)
                    .background(c.hairline),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is clamped to 0..1, so a fraction outside that range never spills
                // past the track or goes negative; 0.37 fills 37% of it.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                        .background(c.ink),
                )
            }
            // Below 0.05 combos the value would round to 0.0, so "< 0.1" is shown instead.
            // Otherwise it is rounded to tenths: 0.26 → round(2.6) = 3.0 → 0.3.
            Spacer(Modifier.width(Space_2.sm))
            // Смысл доли — ≈комбо, округлённое до десятых; полоска уже рисует пропорцию.
            Text(
                text = if (combos < 0.05) "< 0.1" else "≈ ${formatCombos(round(combos * 10) / 10)}",
                style = FloplineType.monoSm,
                color = c.muted,
            )
        }
    }
}
