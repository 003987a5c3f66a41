package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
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

/** Shared spacing tokens. */
private val space = FloplineTokens.Space

/**
 * A tappable summary of a seat's range: a non-empty range shows its notation
 * followed by its combo count and share; an empty range shows the "any hand"
 * label instead.
 */
@Composable
private fun RangeSummary(
    player: PlayerInput,
    marker: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // An empty range stands for "any hand", not for no hands. Both texts below branch on this
    // flag, so the label and the missing count line always agree.
    val isAny = player.range.isEmpty

    Row(
        modifier = modifier
            .fillMaxWidth()
            // The thin marker rail stretches to the summary's full height — one row
            // normally, two when the notation wraps.
            .height(IntrinsicSize.Min)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.Top,
    ) {
        // 3dp rail in the seat's marker colour.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(marker),
        )

        // The xs top and bottom padding count toward the row's intrinsic height, so the rail runs
        // past the text by that much at each end.
        Column(
            modifier = Modifier.padding(start = space.md, top = space.xs, bottom = space.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Capping at two lines with an ellipsis also caps the rail's height. Very long
            // notation is cut off here rather than growing the row.
            Text(
                text = if (isAny) pointerAwareString(Res.string.range_any, Res.string.range_any_pointer)
                    else player.range.toNotation(),
                style = FloplineType.monoLg,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // For "any" the count line is left out entirely, so the summary shrinks to the single
            // label.
            if (!isAny) {
                Text(
                    text = stringResource(
                        Res.string.range_summary,
                        combosText(player.range.weightedSize),
                        formatPercent(player.range.fraction),
                    ),
                    style = FloplineType.monoMd,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
