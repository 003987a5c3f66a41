/*
 * Renders the three subrange tags as colour legends, an equity line, a paint picker and a rename
 * dialog. Every piece indexes two parallel sources by Subrange.ordinal: the player's custom names
 * list and PokerTheme.colors.subranges. subrangeName resolves each label, and all the composables
 * call it, so a rename shows up everywhere at once. The rename dialog keeps its own draft copy of
 * the names and hands the whole list to onSave before closing, and ColourBrushRow reports the
 * chosen paint, or null, through onPick.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.colour_label
import com.selrefen.pokercalc.resources.dialog_save
import com.selrefen.pokercalc.resources.ledger_dismiss
import com.selrefen.pokercalc.resources.rename_colours
import com.selrefen.pokercalc.resources.rename_dialog_title
import com.selrefen.pokercalc.resources.subrange_bluff
import com.selrefen.pokercalc.resources.subrange_call
import com.selrefen.pokercalc.resources.subrange_raise
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.controlShape
import com.selrefen.pokercalc.ui.components.ledgerTextFieldColors
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

import org.jetbrains.compose.resources.stringResource

/** Display name of a tag: the player's rename, or the localized default. */
@Composable
fun subrangeName(tag: Subrange, names: List<String>): String {
    // A names list shorter than the tag's ordinal gives null, and a blank entry counts as no
    // rename. With names = ["Value", ""], RAISE shows "Value", CALL falls back to its default
    // because it is blank, and BLUFF falls back because index 2 is missing.
    val custom = names.getOrNull(tag.ordinal)?.takeIf { it.isNotBlank() }
    if (custom != null) return custom
    return stringResource(
        when (tag) {
            // This when has no else branch, so a new Subrange entry will not compile until it has
            // its own string resource here.
            Subrange.RAISE -> Res.string.subrange_raise
            Subrange.CALL -> Res.string.subrange_call
            Subrange.BLUFF -> Res.string.subrange_bluff
        }
    )
}

/** A coloured square naming the subrange's colour. */
@Composable
private fun Dot(tag: Subrange) = Box(
    Modifier.size(8.dp).background(PokerTheme.colors.subranges[tag.ordinal])
)

/** The tag-colour legend: each subrange's name, its combo count and, when known, its equity. */
@Composable
fun SubrangeLegend(
    stats: List<SubrangeStat>,
    names: List<String>,
    modifier: Modifier = Modifier,
) {
    // FlowRow wraps entries onto further lines when they don't fit, and they keep the order of
    // stats.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        stats.forEach { stat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(stat.tag)
                Spacer(Modifier.width(4.dp))
                val equity = stat.equity
                // The separator and percentage are added only when equity is known, so a stat with
                // null equity shows just its name and combo count.
                val equityPart = if (equity != null) " · " + formatPercent(equity) else ""
                Text(
                    subrangeName(stat.tag, names) + " ${stat.combos.combosText()}$equityPart",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The compact tag line: each subrange's coloured swatch, name and bold equity, or its
 * combo count while no equity is known.
 */
@Composable
fun SubrangeEquityLine(
    stats: List<SubrangeStat>,
    names: List<String>,
    modifier: Modifier = Modifier,
    showOdds: Boolean = false,
) {
    // This has the same layout as SubrangeLegend, but the value is a separate bold Text so that it
    // stands out from the name.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        stats.forEach { stat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(stat.tag)
                Spacer(Modifier.width(4.dp))
                Text(
                    subrangeName(stat.tag, names) + " ",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Equity wins when present, and the combo count appears only while equity is null.
                // showOdds is passed straight through to formatEquity.
                Text(
                    stat.equity?.let { formatEquity(it, showOdds) } ?: stat.combos.combosText(),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The colour palette: one chip per subrange to pick the paint, plus the action that
 * opens the rename dialog.
 */
@Composable
fun ColourBrushRow(
    paintTag: Subrange?,
    names: List<String>,
    onPick: (Subrange?) -> Unit,
    onRename: () -> Unit,
) {
    // itemVerticalAlignment centres the label, the chips and the rename action on each wrapped
    // line.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.colour_label),
            style = FloplineType.labelLg,
        )
        // There is one chip per enum entry in declaration order, and the test tag uses the enum
        // name, so RAISE becomes "tag-RAISE".
        Subrange.entries.forEach { tag ->
            val selected = paintTag == tag
            // paintTag is the value captured at this composition, so a second tap on the selected
            // chip sends null and clears the paint. Tapping any other chip sends that tag.
            InkChip(
                selected = selected,
                // Tapping the active paint again clears it.
                onClick = { onPick(if (paintTag == tag) null else tag) },
                modifier = Modifier.testTag("tag-${tag.name}"),
            ) {
                Dot(tag)
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                Text(subrangeName(tag, names), style = FloplineType.labelMd)
            }
        }
        // This only invokes onRename. The caller decides whether to show RenameColoursDialog.
        FrameAction(
            label = stringResource(Res.string.rename_colours),
            onClick = onRename,
            modifier = Modifier.testTag("tag-rename"),
        )
    }
}

/** Rename the three subranges. Blank restores the localized default name. */
@Composable
fun RenameColoursDialog(
    names: List<String>,
    onSave: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The localized default names, shown as placeholders in blank fields.
    val defaults = Subrange.entries.map { subrangeName(it, emptyList()) }
    // remember has no keys, so drafts are copied from names once, when the dialog enters
    // composition. Later changes to names do not overwrite edits in progress. Missing entries
    // start as "", and the size of 3 matches the three Subrange entries.
    var drafts by remember { mutableStateOf(List(3) { names.getOrNull(it).orEmpty() }) }
    // One keyboard-actions object is shared by all three fields.
    val done = rememberDoneKeyboardActions()
    // Save passes drafts as they are, blank strings included, and then dismisses. subrangeName
    // later treats those blanks as "use the default".
    LedgerDialog(
        onDismissRequest = onDismiss,
        modifier = dismissKeyboardOnOutsideTouch(exposeTestTags(Modifier)),
        title = { Text(stringResource(Res.string.rename_dialog_title)) },
        content = {
            Column {
                // Each row's field reads and writes drafts at its tag's ordinal, the same index
                // that subrangeName uses when reading names.
                Subrange.entries.forEach { tag ->
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Dot(tag)
                        Spacer(Modifier.width(8.dp))
                        OutlinedTextField(
                            value = drafts[tag.ordinal],
                            onValueChange = { value ->
                                drafts = drafts.toMutableList().also {
                                    // Input is cut to 16 characters, so pasting 20 characters
                                    // keeps only the first 16. A new list is built instead of
                                    // changing the old one in place, which is what gives the state
                                    // a new value and triggers recomposition.
                                    it[tag.ordinal] = value.take(16)
                                }
                            },
                            singleLine = true,
                            modifier = keyboardField(Modifier.fillMaxWidth())
                                .testTag("tag-name-${tag.name}"),
                            placeholder = { Text(defaults[tag.ordinal]) },
                            keyboardOptions = doneKeyboardOptions(),
                            keyboardActions = done,
                            colors = ledgerTextFieldColors(),
                            shape = controlShape,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(drafts)
                    onDismiss()
                },
                modifier = Modifier.testTag("tag-names-save"),
            ) { Text(stringResource(Res.string.dialog_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.ledger_dismiss)) }
        },
    )
}
