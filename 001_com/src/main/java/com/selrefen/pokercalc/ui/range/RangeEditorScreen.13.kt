package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.range_folder_hint
import com.selrefen.pokercalc.resources.range_name
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import kotlin.math.min
import org.jetbrains.compose.resources.stringResource

// Side of the tag corner mark (capped at 30% of the cell) and width of its edge line.
private val UserTagSize = 7.dp
private val UserTagEdge = 1.dp

// Text callback that ignores its input.
private val IgnoreText: (String) -> Unit = { }

@Composable
private fun RangeEditorBody(userRanges: List<UserRange>, newName: MutableState<String>) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val currentNewName by newName
        // remember keeps one lambda instance across recompositions instead of a new one each time.
        val onNameChange = remember {
            { value: String -> newName.value = value }
        }
        LedgerField(
            value = currentNewName,
            onValueChange = onNameChange,
            label = stringResource(Res.string.range_name),
            bodyStyle = FloplineType.bodyLg,
            keyboardOptions = doneKeyboardOptions(),
            keyboardActions = rememberDoneKeyboardActions(),
            modifier = Modifier.keyboardField().testTag("range-save-name"),
        )

        Text(
            text = stringResource(Res.string.range_folder_hint),
            style = FloplineType.bodySm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = FloplineTokens.Space.xs),
        )
        // The folder list is recomputed only when a different userRanges list is passed.
        val folders = remember(userRanges) { RangePresets.folders(userRanges) }
        // With no folders, the chip row is left out entirely, along with its top padding.
        if (folders.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(top = FloplineTokens.Space.xs),
                horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
                verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.xs),
            ) {
                folders.forEach { folder ->
                    FilterChip(
                        selected = false,
                        onClick = { newName.value = "$folder/" },
                        label = { Text(folder) },
                    )
                }
            }
        }
    }
}

/**
 * Tracks keyboard focus of the grid; while focused, the cursor cell is shown as hovered.
 */
private fun RangeEditorOnFocus(gridFocused: MutableState<Boolean>, hovered: MutableState<HandClass?>, cursor: HandClass, focusState: FocusState) {
    gridFocused.value = focusState.isFocused
    // Losing focus clears the hover, so no stale cursor highlight remains once the grid is left.
    hovered.value = if (focusState.isFocused) cursor else null
}

/**
 * Tag mark: a filled triangle in the top-left corner of the cell with a thin line along its
 * diagonal edge.
 */
private fun DrawScope.drawTagCorner(tagColor: Color, paperEdge: Color) {
    // The mark never exceeds 30% of the cell's shorter side. At density 2, 7dp is 14px, so a 40px
    // cell gets m = 12px and a 60px cell keeps 14px.
    val m = min(UserTagSize.toPx(), size.minDimension * 0.3f)
    val mark = Path().apply {
        moveTo(0f, 0f)
        lineTo(m, 0f)
        lineTo(0f, m)
        close()
    }
    drawPath(mark, tagColor)
    // The edge line is drawn after the fill so it stays visible along the triangle's diagonal.
    drawLine(
        color = paperEdge,
        start = Offset(m, 0f),
        end = Offset(0f, m),
        strokeWidth = UserTagEdge.toPx(),
    )
}

private fun ContentDrawScope.drawStruckContent(strike: Color) {
    // The content is drawn first so the strike line lies on top of it, not under it.
    drawContent()
    strikeThrough(strike)
}
