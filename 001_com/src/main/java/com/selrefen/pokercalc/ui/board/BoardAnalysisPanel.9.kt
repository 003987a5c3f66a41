package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerColors

private val spaceTokens = FloplineTokens.Space

// Marks a category row as selected while it carries a filter colour.
private fun categorySelected(colour: Int?, semantics: SemanticsPropertyReceiver) {
                // Only null reads as unselected; colour 0 is a real filter colour and still marks
                // the row as selected.
                semantics.selected = colour != null
            }

// Crosses out a category row with two diagonal ink lines.
private fun drawCategoryRules(colors: PokerColors, drawScope: DrawScope) {
                with(drawScope) {
                    val ink = colors.ink
                    // The width is given in dp and converted with the current density, so the
                    // cross keeps the same visual weight on every screen.
                    val stroke = 1.5.dp.toPx()
                    // The two lines run corner to corner across the full draw area and cross at
                    // its centre.
                    drawLine(ink, Offset.Zero, Offset(size.width, size.height),
                        strokeWidth = stroke)
                    drawLine(ink, Offset(size.width, 0f), Offset(0f, size.height),
                        strokeWidth = stroke)
                }
            }

// Describes the details toggle and exposes the matching expand or collapse action.
private fun categoryDetailsSemantics(detailsLabel: String, expanded: Boolean, onExpand: () -> Unit, semantics: SemanticsPropertyReceiver) {
                semantics.contentDescription = detailsLabel
                if (expanded) {
                    // Both actions call the same onExpand, so it must toggle the state; only the
                    // action that fits the current state is exposed. Returning true reports the
                    // action as handled.
                    semantics.collapse {
                        onExpand()
                        true
                    }
                } else {
                    semantics.expand {
                        onExpand()
                        true
                    }
                }
            }

// Clears the semantics of the details toggle's children; nothing is set in their place.
private fun clearSemanticsForDetails(semantics: SemanticsPropertyReceiver) { }

private fun categoryEditSemantics(editLabel: String, semantics: SemanticsPropertyReceiver) {
                semantics.contentDescription = editLabel
            }

// Clears the semantics of the edit button's children; nothing is set in their place.
private fun clearSemanticsForEdit(semantics: SemanticsPropertyReceiver) { }

// One chip per filter colour; tapping a chip makes it the filter's paint.
@Composable
private fun FlowRowScope.ColourPickerChips(filter: BoardFilter, subrangeNames: List<String>) {
    // Indices 0 to 3 are the filter colours. The chip is selected when its index equals
    // filter.paint. The click lambda is remembered per filter and index so each chip keeps a
    // stable callback across recompositions.
    for (i in 0 until 4) {
        InkChip(
            filter.paint == i,
            remember(filter, i) { { filter.paint = i } },
            Modifier.testTag("filter-colour-$i"),
            28.dp,
        ) {
            Box(Modifier.size(10.dp).background(filterColor(i)))
            Spacer(Modifier.width(spaceTokens.xs))
            Text(filterName(i, subrangeNames), style = FloplineType.labelMd)
        }
    }
}
