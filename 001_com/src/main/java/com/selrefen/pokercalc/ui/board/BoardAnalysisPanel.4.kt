package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.filter_colour
import com.selrefen.pokercalc.resources.filter_mark
import com.selrefen.pokercalc.ui.range.Subrange
import com.selrefen.pokercalc.ui.range.subrangeName
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val space = FloplineTokens.Space

/** A labelled row of colour filter chips. */
@Composable
private fun ColourPicker(
    filter: BoardFilter,
    subrangeNames: List<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.filter_colour),
            color = PokerTheme.colors.muted,
            style = FloplineType.labelMd,
        )
        Spacer(Modifier.width(space.sm))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(space.xs)) {
            // The FlowRow scope is passed on so the chips it emits wrap inside this row.
            colourPickerContent(filter, subrangeNames, this)
        }
    }
}

/** Display name of a filter slot: the Mark filter at index 0, otherwise the subrange at index - 1. */
@Composable
fun filterName(index: Int, subrangeNames: List<String>): String =
    if (index == 0) {
        // Slot 0 is reserved for the Mark filter and never maps to a subrange.
        stringResource(Res.string.filter_mark)
    } else {
        // Slots after 0 are shifted down by one to index Subrange.entries, so slot 1 is the first
        // entry. Any index outside 0..entries.size, including negatives, throws
        // IndexOutOfBoundsException.
        subrangeName(Subrange.entries[index - 1], subrangeNames)
    }
