package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

// Private composables that draw a titled ledger group, a divider,
// a ledger-style switch and a label row with a control on its right.

@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    LedgerSection(title) { content() }
}

@Composable
private fun Divider() = Hairline()

@Composable
private fun LedgerSwitch(checked: Boolean) {
    val colors = PokerTheme.colors
    // Padding comes after the border in the chain, so the knob sits inset inside the 1dp frame.
    // The knob's side is set by contentAlignment: it is at the right end when checked and at the
    // left end when unchecked.
    Box(
        modifier = Modifier
            .size(44.dp, 24.dp)
            .background(if (checked) colors.selected else colors.paper)
            .border(1.dp, colors.ink, RectangleShape)
            .padding(FloplineTokens.Space.xs),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The knob inverts the track: onSelected on selected, ink on paper.
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(if (checked) colors.onSelected else colors.ink),
        )
    }
}

@Composable
private fun ControlRow(label: String, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row(52.dp))
            .padding(
                vertical = FloplineTokens.Space.xs,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left over after the spacer and control, which keeps
        // the control at the right edge. Long labels wrap to two lines, then ellipsize.
        Text(label, style = FloplineType.bodyLg, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(FloplineTokens.Space.md))
        control()
    }
}
