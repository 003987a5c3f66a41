package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.custom_new_short
import com.selrefen.pokercalc.resources.flop_connect
import com.selrefen.pokercalc.resources.flop_high
import com.selrefen.pokercalc.resources.flop_pairing
import com.selrefen.pokercalc.resources.flop_suits
import com.selrefen.pokercalc.resources.flops_count
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.formatGrouped
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/** Scrollable body of the flop subset dialog: the matching flop count and the chip groups. */
@Composable
private fun FlopSubsetDialogContent(
    count: Int,
    subset: FlopSubset,
    onSubset: (FlopSubset) -> Unit,
) {
    // The count line plus four chip groups can be taller than the dialog, so the column scrolls to
    // keep the last groups reachable.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The divisor is a Double so the ratio keeps its fraction. Int division would give 0 for
        // any count under 22100. For example, 5525 matching flops give 0.25.
        Text(
            stringResource(
                Res.string.flops_count,
                formatGrouped(count),
                // 22100 distinct flops in a 52-card deck.
                formatPercent(count / 22100.0),
            ),
            style = FloplineType.monoMd,
            modifier = Modifier.testTag("flop-types-count"),
        )

        // All four groups get the same subset and the same onSubset callback. Their order here is
        // the order shown on screen.
        ChipGroup(label = stringResource(Res.string.flop_pairing)) {
            flopPairingChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_suits)) {
            flopSuitsChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_high)) {
            flopHighChips(subset, onSubset)
        }
        ChipGroup(label = stringResource(Res.string.flop_connect)) {
            flopConnectChips(subset, onSubset)
        }

    }
}

/** Label for a saved custom category; none is given. */
@Composable
private fun customCategoryLabel(category: CustomCategory): String? = null

/** Saves [category] as a new item. */
private fun CustomCategoriesUi.saveNewCategory(category: CustomCategory) =
    onSave(null, category)

/** Saves [category] at [index] (an edit). */
private fun CustomCategoriesUi.saveCategoryAt(index: Int, category: CustomCategory) =
    onSave(index, category)

/** The `+ new` FrameAction for the section header's trailing action slot. */
@Composable
private fun RowScope.newCategoryAction(adding: MutableState<Boolean>) = FrameAction(
    stringResource(Res.string.custom_new_short),
    onClick = remember { { adding.value = true } },
    modifier = Modifier.testTag("custom-new"),
)

/** Opens the editor for the category at [index]. */
private fun startEditing(index: Int, editing: MutableState<Int?>) {
    // Any non-null index opens the editor. The index is stored as given, with no bounds check
    // against the category list.
    editing.value = index
}

/** TalkBack contentDescription for an edit pencil. */
private fun SemanticsPropertyReceiver.setEditLabel(label: String) {
    contentDescription = label
}

/** Leaves the node without any semantics. */
private fun SemanticsPropertyReceiver.clearSemantics() {
}
