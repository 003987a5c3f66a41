/*
 * Composables that show the three subrange tags as coloured dots and names, in legends, in an
 * equity caption, in a brush picker and in a rename dialog. Every part indexes by the tag's
 * ordinal, both into the caller's names list and into the theme's subrange colour list. So
 * position i of names belongs to the tag with ordinal i. subrangeName resolves each label, using a
 * non-blank custom name and otherwise the default string resource. RenameColoursDialog edits a
 * three-entry copy of the names and passes it to onSave, with blank entries left blank so they
 * resolve to defaults.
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
import org.jetbrains.compose.resources.stringResource

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.colour_label
import com.selrefen.pokercalc.resources.rename_colours
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.resources.subrange_bluff
import com.selrefen.pokercalc.resources.subrange_call
import com.selrefen.pokercalc.resources.subrange_raise
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatEquity
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

/*
 * The three subrange tags and their display. Names are editable; left blank
 * they fall back to the default names.
 */

/** A tag's display name, the player's own if they set one, the default otherwise. */
@Composable
fun subrangeName(tag: Subrange, names: List<String>): String =
    names.getOrNull(tag.ordinal)?.takeIf { it.isNotBlank() }
        ?: stringResource(
            when (tag) {
                // The when is an expression argument, so it must cover every Subrange entry. A new
                // entry fails to compile until it gets a default resource. The default is used
                // when names has no entry at the tag's ordinal or that entry is blank; an empty
                // list or a value of "  " both fall through to here.
                Subrange.RAISE -> Res.string.subrange_raise
                Subrange.CALL -> Res.string.subrange_call
                Subrange.BLUFF -> Res.string.subrange_bluff
            },
        )

@Composable
private fun Dot(tag: Subrange) {
    // The colour comes from the theme list at the tag's ordinal, so that list needs an entry for
    // every tag, or the lookup throws.
    Box(
        Modifier
            .size(8.dp)
            .background(PokerTheme.colors.subranges[tag.ordinal]),
    )
}

/**
 * Each subrange's dot, name and combo count, plus its equity when known,
 * in the order the stats are given.
 */
@Composable
fun SubrangeLegend(stats: List<SubrangeStat>, names: List<String>, modifier: Modifier = Modifier) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows follow the stats list order and show only the tags present in it. The text is the
        // name, a space and the combo text. When equity is non-null, " · " and the formatted
        // percent are appended; when it is null, orEmpty drops the suffix entirely.
        stats.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(s.tag)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "${subrangeName(s.tag, names)} ${combosText(s.combos)}" +
                        s.equity?.let { " · ${formatPercent(it)}" }.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Per-subrange equity caption: each tag's dot and name followed by its equity,
 * or by its combo count when no equity is known.
 */
@Composable
fun SubrangeEquityLine(
    stats: List<SubrangeStat>,
    names: List<String>,
    modifier: Modifier = Modifier,
    showOdds: Boolean = false,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Unlike SubrangeLegend, the name and the value are separate Text calls, so only the value
        // is bold.
        stats.forEach { stat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(stat.tag)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = subrangeName(stat.tag, names) + " ",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // A known equity replaces the combo count rather than joining it. showOdds is
                // forwarded to formatEquity unchanged.
                Text(
                    text = stat.equity?.let { formatEquity(it, showOdds) }
                        ?: combosText(stat.combos),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * The colour brush chips plus a rename action. Picking the active brush
 * again clears it.
 */
@Composable
fun ColourBrushRow(paintTag: Subrange?, names: List<String>, onPick: (Subrange?) -> Unit, onRename: () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(Res.string.colour_label),
            style = FloplineType.labelLg,
        )
        Subrange.entries.forEach { tag ->
            val onPickTag: () -> Unit = remember(onPick, paintTag, tag) { { onPick(if (paintTag == tag) null else tag) } }
            // Test tags are built from the enum name, so renaming an entry changes its tag.
            InkChip(selected = paintTag == tag, onClick = onPickTag, modifier = Modifier.testTag("tag-${tag.name}")) {
                Dot(tag)
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                Text(
                    subrangeName(tag, names),
                    style = FloplineType.labelMd,
                )
            }
        }
        // The rename action only calls onRename; opening the dialog is left to the caller.
        FrameAction(
            stringResource(Res.string.rename_colours),
            onRename,
            modifier = Modifier.testTag("tag-rename"),
        )
    }
}

/** Renaming the three colours, left empty to keep the defaults. */
@Composable
fun RenameColoursDialog(names: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) {
    // Passing an empty list forces subrangeName onto the resource defaults, which become the
    // placeholders shown in empty fields.
    val defaults = Subrange.entries.map { subrangeName(it, emptyList()) }
    // The state is seeded once from names and padded with empty strings to exactly three entries.
    // For example, names = ["Value"] gives ["Value", "", ""]. remember has no key, so changes to
    // names while the dialog is open are not picked up. Indexing by ordinal relies on there being
    // at most three tags.
    var edited by remember { mutableStateOf(List(3) { names.getOrNull(it).orEmpty() }) }
    val done = rememberDoneKeyboardActions()
    // Save calls onSave with the edited list as typed, blanks included, and then onDismiss. Cancel
    // and an outside dismiss call only onDismiss, so the edits are discarded.
    LedgerDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("tag-names-save"),
                onClick = {
                    onSave(edited)
                    onDismiss()
                },
            ) { Text(stringResource(Res.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.rename_colours)) },
        text = {
            Column {
                Subrange.entries.forEach { tag ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Dot(tag)
                        Spacer(Modifier.width(8.dp))
                        // The field's value is read from the local copy, not from names.
                        OutlinedTextField(
                            value = edited[tag.ordinal],
                            // Names are capped at 16 characters.
                            onValueChange = { value -> edited = edited.toMutableList().also { it[tag.ordinal] = value.take(16) } },
                            placeholder = { Text(defaults[tag.ordinal]) },
                            singleLine = true,
                            keyboardOptions = doneKeyboardOptions(),
                            keyboardActions = done,
                            modifier = Modifier.fillMaxWidth().keyboardField().testTag("tag-name-${tag.name}"),
                        )
                    }
                }
            }
        },
    )
}
