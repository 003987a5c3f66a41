package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.filter_weight
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.controlShape
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

private val Space = FloplineTokens.Space

/**
 * Weights are whole percentages; the labels divide by 100, so 25 becomes 0.25. Each pick is stored
 * as a Short.
 */
private val WEIGHT_PRESETS = listOf(0, 10, 25, 50, 75)

@Composable
private fun LedgerRow(
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = PokerTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .background(
                if (selected) colors.tonal else colors.paper.copy(alpha = 0f),
                controlShape,
            )
            .padding(horizontal = Space.xs, vertical = Space.xs)
            .testTag(testTag ?: ""),
        horizontalArrangement = Arrangement.spacedBy(Space.xs),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun WeightMenu(filter: BoardFilter, colour: Int) {
    val colors = PokerTheme.colors
    var open by remember { mutableStateOf(false) }
    // colour indexes the weights for this filter, and the same index is used when a preset is
    // written back.
    val current = filter.weights[colour]
    Box(contentAlignment = Alignment.TopStart) {
        // The trigger gets the tonal fill and ink text only when the weight is below 100; at 100
        // it stays transparent and muted.
        Row(
            modifier = Modifier
                .heightIn(min = 28.dp)
                .clip(controlShape)
                .clickable(role = Role.Button) { open = true }
                .background(if (current < 100) colors.tonal else colors.paper.copy(alpha = 0f))
                .padding(horizontal = Space.xs)
                .testTag("board-weight-$colour"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${stringResource(Res.string.filter_weight, formatPercent(current / 100.0, 0))} ▾",
                color = if (current < 100) colors.ink else colors.muted,
                style = FloplineType.labelMd,
            )
        }
        LedgerMenu(
            expanded = open,
            onDismiss = { open = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            Row(Modifier.padding(horizontal = Space.md)) {
                // Choosing a preset writes the new weight for this colour and closes the menu in
                // the same click.
                WEIGHT_PRESETS.forEach { value ->
                    LedgerRow(
                        selected = value == current,
                        onSelect = {
                            filter.w = filter.w.updated(colour, value.toShort())
                            open = false
                        },
                        testTag = "board-weight-$colour-$value",
                    ) {
                        // The fixed-width slot keeps every label in the same column whether or not
                        // the check mark is drawn.
                        Box(Modifier.width(Space.md)) {
                            if (value == current) {
                                // The check mark is hidden from accessibility so screen readers
                                // read only the percentage text.
                                Text(
                                    "✓",
                                    color = colors.accent,
                                    style = FloplineType.labelMd,
                                    modifier = Modifier.clearAndSetSemantics {},
                                )
                            }
                        }
                        // Only the 0 preset carries the full weight label, with a literal "0%";
                        // the other presets show just the percentage.
                        Text(
                            if (value == 0) {
                                stringResource(Res.string.filter_weight, "0%")
                            } else {
                                formatPercent(value / 100.0, 0)
                            },
                            color = colors.ink,
                            style = FloplineType.labelMd,
                        )
                    }
                }
            }
        }
    }
}
