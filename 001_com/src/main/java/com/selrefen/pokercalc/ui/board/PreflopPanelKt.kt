package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.PreflopBreakdown
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_edit
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

// The custom-category rows of the preflop ledger: each row's chance line and its edit control.
@Composable
private fun ColumnScope.PreflopCustomRows(
    customs: CustomCategoriesUi,
    chances: State<Map<CustomCategory, Double>>,
    b: PreflopBreakdown,
    editing: MutableState<Int?>,
) {
    // A category with no entry in the chances map is skipped, but the index still counts its
    // position in customs.list, so tags and the editing value can have gaps.
    customs.list.forEachIndexed { index, c ->
        val d = chances.value[c] ?: return@forEachIndexed
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the chance line take the remaining width, keeping the 24dp edit
            // button at the row's end.
            Box(Modifier.weight(1f)) {
                ChanceLine(
                    "pre-custom-$index",
                    customName(c),
                    b.fraction(d),
                    d,
                )
            }
            // This is read here because stringResource is composable and cannot be called inside
            // the semantics lambda.
            val editLabel = stringResource(Res.string.custom_edit)
            // The three-dot button that opens the custom-category editor.
            Box(
                modifier = Modifier
                    .padding(start = FloplineTokens.Space.xs)
                    .size(24.dp)
                    .clickable(role = Role.Button) {
                        // This stores the position in customs.list, not the visible row number.
                        editing.value = index
                    }
                    .semantics { contentDescription = editLabel }
                    .testTag("pre-custom-$index-edit"),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph's own semantics are cleared so a screen reader announces only the
                // box's edit label, not the dots.
                Text(
                    "⋯",
                    color = PokerTheme.colors.muted,
                    style = FloplineType.labelMd,
                    modifier = Modifier.clearAndSetSemantics { },
                )
            }
        }
    }
}
