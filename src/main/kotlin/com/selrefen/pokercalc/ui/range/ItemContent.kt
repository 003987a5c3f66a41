/*
 * Draws one details-list row for an index into a shared item list, casting that item to
 * ClassEquity and laying out label, equity chip and combo share in a vertically centered row.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.heat_row
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.equityStep

import org.jetbrains.compose.resources.stringResource

/** One row of the equity details list: hand class label, an equity chip colored by
 * [equityStep] for [activePlayers], and the combo count with its share of [total] in
 * low-emphasis [MaterialTheme.colorScheme.onSurfaceVariant]. */
class ItemContent(
    private val items: List<Any>,
    private val activePlayers: Int,
    private val total: Double,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not a ClassEquity, so items must hold
        // only those.
        val entry = items[index] as ClassEquity
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 52dp minimum width lets short labels line up as a column across rows.
            Text(
                text = entry.handClass.toString(),
                modifier = Modifier.widthIn(min = 52.dp),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The same step picks the chip background from steps and the text color from onStep,
            // so the two stay paired.
            val step = equityStep(entry.equity, activePlayers)
            val percent = formatPercent(entry.equity)
            // Modifier order matters: the 8dp end padding sits outside the colored chip as a gap,
            // while the 56dp minimum width and 4dp inset fall inside it.
            Text(
                text = percent,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .background(PokerTheme.colors.steps[step])
                    .widthIn(min = 56.dp)
                    .padding(horizontal = 4.dp),
                color = PokerTheme.colors.onStep(step),
                maxLines = 1,
                style = FloplineType.monoMd,
            )
            // Share is weight over total: a weight of 6 against 1326 passes about 0.0045 to
            // formatPercent, and a total of 0.0 yields Infinity or NaN.
            Text(
                text = stringResource(
                    Res.string.heat_row,
                    combosText(entry.weight),
                    formatPercent(entry.weight / total),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
