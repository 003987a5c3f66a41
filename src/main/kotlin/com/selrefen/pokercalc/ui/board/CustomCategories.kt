/*
 * Supplies a composition local for custom-category state, a display-name builder for custom
 * categories and a dialog that creates or edits one. The dialog keeps the name, made-hand set and
 * draw set as local Compose state and rebuilds a draft CustomCategory from them on every
 * recomposition. That one draft goes to onSave, to the caller's count lambda and to customName for
 * the live preview. Chips toggle membership in the made and draw sets, and the name field caps
 * input at 40 characters. Save and delete each run their own callback first and then onDismiss.
 */
package com.selrefen.pokercalc.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.DrawType
import com.selrefen.pokercalc.engine.MadeHand
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.action_cancel
import com.selrefen.pokercalc.resources.action_delete
import com.selrefen.pokercalc.resources.action_save
import com.selrefen.pokercalc.resources.custom_draws
import com.selrefen.pokercalc.resources.custom_edit
import com.selrefen.pokercalc.resources.custom_hint
import com.selrefen.pokercalc.resources.custom_made
import com.selrefen.pokercalc.resources.custom_name
import com.selrefen.pokercalc.resources.custom_name_any
import com.selrefen.pokercalc.resources.custom_new
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/** Custom category state for the current screen; null when nothing provides it. */
val LocalCustomCategories = compositionLocalOf<CustomCategoriesUi?> { null }

private val Space = FloplineTokens.Space

/** Made hands offered in the picker, in declaration order; PLAYS_BOARD is left out. */
private val PICKABLE_MADE: List<MadeHand> = MadeHand.entries - MadeHand.PLAYS_BOARD

/** Display name of a category; unnamed ones get one composed from their made and draw labels. */
@Composable
fun customName(category: CustomCategory): String {
    // isNotBlank means a whitespace-only name falls through to the composed label instead of
    // showing blanks.
    if (category.name.isNotBlank()) return category.name
    // Sorting by ordinal makes the label follow enum declaration order, so it does not depend on
    // the iteration order of the set.
    val made = category.made.sortedBy { it.ordinal }.map { madeName(it) }
    val draws = category.draws.sortedBy { it.ordinal }.map { drawName(it) }
    val madePart = when {
        made.isEmpty() -> stringResource(Res.string.custom_name_any)
        // At most two made labels are shown, so three hands A, B, C give "A, B …".
        made.size <= 2 -> made.joinToString(", ")
        else -> made.take(2).joinToString(", ") + " …"
    }
    // Draws are appended after " + " and joined by " / ". For example, made A and draws X, Y give
    // "A + X / Y", and no made hands with draw X give the any-label followed by " + X".
    return if (draws.isEmpty()) madePart else "$madePart + ${draws.joinToString(" / ")}"
}

/**
 * Editor for a custom category. Creating (initial = null) and editing share it; the preview shows
 * the name and the caller's [count] for the current definition. Save is disabled while the
 * definition is empty.
 */
@Composable
fun CustomCategoryDialog(
    initial: CustomCategory?,
    count: @Composable (CustomCategory) -> String?,
    onSave: (CustomCategory) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so the fields are seeded from initial only on first composition. A
    // different initial passed later does not reset them while the dialog stays composed.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var made by remember { mutableStateOf(initial?.made ?: emptySet()) }
    var draws by remember { mutableStateOf(initial?.draws ?: emptySet()) }
    // The name is trimmed only in the draft, so the field keeps what was typed while saved names
    // carry no outer spaces. A name of only spaces becomes blank here, which leads customName to
    // compose a label.
    val draft = CustomCategory(name = name.trim(), made = made, draws = draws)
    LedgerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(draft); onDismiss() },
                enabled = !draft.isEmpty,
                modifier = Modifier.testTag("custom-save"),
            ) { Text(stringResource(Res.string.action_save)) }
        },
        modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
        dismissButton = {
            Row {
                // The delete button appears only when the caller passes onDelete.
                if (onDelete != null) {
                    // onDelete runs before onDismiss, so the caller's removal happens before the
                    // dismiss callback.
                    TextButton(onClick = { onDelete(); onDismiss() }, Modifier.testTag("custom-delete")) {
                        Text(stringResource(Res.string.action_delete), color = PokerTheme.colors.negative)
                    }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
            }
        },
        title = { Text(stringResource(if (initial == null) Res.string.custom_new else Res.string.custom_edit)) },
        text = {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(Res.string.custom_hint), style = FloplineType.bodySm, color = PokerTheme.colors.muted)
            // take(40) truncates longer input, including pasted text, instead of rejecting it.
            LedgerField(
                name, { name = it.take(40) }, stringResource(Res.string.custom_name),
                modifier = Modifier.padding(top = Space.sm),
                textStyle = FloplineType.bodyLg,
                keyboardOptions = doneKeyboardOptions(),
                keyboardActions = rememberDoneKeyboardActions(),
                fieldModifier = Modifier.keyboardField().testTag("custom-name"),
            )

            // Made side.
            Text(
                stringResource(Res.string.custom_made),
                style = FloplineType.labelMd, color = PokerTheme.colors.muted,
                modifier = Modifier.padding(top = Space.md, bottom = Space.xs),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                for (m in PICKABLE_MADE) {
                    // on only drives the chip's look. The click handler re-reads made, so a toggle
                    // always starts from the current set.
                    val on = m in made
                    InkChip(
                        selected = on, onClick = { made = if (m in made) made - m else made + m },
                        modifier = Modifier.testTag("custom-made-${m.name}"), height = 28.dp,
                    ) { Text(madeName(m), style = FloplineType.labelMd) }
                }
            }

            // Draw side.
            Text(
                stringResource(Res.string.custom_draws),
                style = FloplineType.labelMd, color = PokerTheme.colors.muted,
                modifier = Modifier.padding(top = Space.md, bottom = Space.xs),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                // Every DrawType is offered, unlike the made side, which drops PLAYS_BOARD.
                for (d in DrawType.entries) {
                    val on = d in draws
                    InkChip(
                        selected = on, onClick = { draws = if (d in draws) draws - d else draws + d },
                        modifier = Modifier.testTag("custom-draw-${d.name}"), height = 28.dp,
                    ) { Text(drawName(d), style = FloplineType.labelMd) }
                }
            }

            // Live preview of the name and the match count.
            val label = customName(draft)
            // count is not called while the draft is empty, and a null result adds no suffix. A
            // count of "12" renders as "label · 12".
            val countText = if (draft.isEmpty) "" else count(draft)?.let { " · $it" }.orEmpty()
            Text(
                "$label$countText",
                style = FloplineType.monoMd,
                modifier = Modifier.padding(top = Space.md).testTag("custom-preview"),
            )
        }
        },
    )
}
