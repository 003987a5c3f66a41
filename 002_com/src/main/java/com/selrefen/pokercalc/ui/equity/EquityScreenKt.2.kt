/*
 * Shows one player's hand range as a tappable row with a thin colored bar on the left. An empty
 * range gets an "any" label in place of its notation and shows no summary line.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.range_any
import com.selrefen.pokercalc.resources.range_any_pointer
import com.selrefen.pokercalc.resources.range_summary
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.pointerAwareString
import com.selrefen.pokercalc.ui.range.combosText
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Short alias for the theme spacing tokens used as padding below.
 */
private val space = FloplineTokens.Space

// Draws the range notation with a colored marker bar and, for a non-empty range, its summary line.
@Composable
internal fun RangeSummary(
    player: PlayerInput,
    marker: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Read once so the label choice and the hiding of the summary line always agree.
    val empty = player.range.isEmpty
    // An empty range has no useful notation, so a string resource is shown instead;
    // pointerAwareString picks between the two resources given.
    val notation = if (empty) pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
    else player.range.toNotation()
    // IntrinsicSize.Min sets the row's height from its content, so the bar's fillMaxHeight matches
    // the text column instead of taking the largest height allowed. The click target spans the
    // whole row.
    Row(
        modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable(onClick = onClick),
    ) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(marker),
        )
        Column(
            Modifier.padding(start = space.md, top = space.xs, bottom = space.xs),
        ) {
            // Long ranges are cut to two lines with an ellipsis, so the row's height stays
            // bounded.
            Text(
                notation,
                style = FloplineType.monoLg,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (!empty) {
                // The weighted combo count and the fraction as a percent fill the range_summary
                // string.
                Text(
                    stringResource(
                        Res.string.range_summary,
                        combosText(player.range.weightedSize),
                        player.range.fraction.formatPercent(),
                    ),
                    style = FloplineType.monoMd,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
