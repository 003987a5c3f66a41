/*
 * Compose screen for editing a poker hand range through four linked inputs: a presets and
 * saved-ranges menu, a tappable grid, a top/bottom percent slider and a notation text field. All
 * of them share the remembered holders range, text, parseError and percent. When one input
 * changes, the others are rewritten to match. Grid toggles, inversion and presets go through
 * setFromGrid. The slider rebuilds the range from the ranking and rewrites the notation. The text
 * field parses what is typed into range and percent. The apply button passes the current range to
 * onSelect and is disabled while that range is empty.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.ui.components.formatPercent
import org.jetbrains.compose.resources.stringResource

@Composable
fun RangeEditorScreen(
    ranking: HandRanking,
    heroHoles: Set<Set<Card>>,
    userRanges: List<NamedRange>,
    onSaveUserRange: (String, HandRange) -> Unit,
    onDeleteUserRange: (NamedRange) -> Unit,
    onBack: () -> Unit,
    onSelect: (HandRange) -> Unit,
) {
    // This is recomputed on each recomposition, but the remember blocks below have no keys and use
    // only the first value. A later change to heroHoles or ranking therefore does not reset the
    // editor.
    val initial = willBeCalledRange(heroHoles, ranking)
    val range = remember { mutableStateOf(initial) }
    val text = remember { mutableStateOf(initial.toNotation()) }
    val parseError = remember { mutableStateOf<String?>(null) }
    val percent = remember { mutableFloatStateOf(initial.fraction.toFloat()) }
    val presetsOpen = remember { mutableStateOf(false) }
    val saveDialog = remember { mutableStateOf(false) }
    // True means the slider builds its range with HandRange.bottomPercent. Changing the checkbox
    // only affects the next slider move and does not rebuild the current range.
    val bottomMode = remember { mutableStateOf(true) }
    val openFolders = remember { mutableStateMapOf<String, Boolean>() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.range_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("range-back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.back))
                    }
                },
                actions = {
                    TextButton(onClick = { presetsOpen.value = true }, modifier = Modifier.testTag("range-presets")) {
                        Text(stringResource(Res.string.range_presets))
                    }
                    DropdownMenu(
                        expanded = presetsOpen.value,
                        onDismissRequest = { presetsOpen.value = false },
                        modifier = Modifier.testTag("range-presets-menu"),
                    ) {
                        // These two items are disabled and have no-op clicks, so they show as
                        // non-selectable labels above the preset list.
                        DropdownMenuItem(text = { Text(stringResource(Res.string.range_presets_replace)) }, enabled = false, onClick = {})
                        DropdownMenuItem(text = { Text(stringResource(Res.string.range_presets_combine)) }, enabled = false, onClick = {})
                        RangePresets.BUILT_IN.forEachIndexed { i, preset ->
                            val presetRange = remember(preset) { HandRange.parse(preset.notation) }
                            PresetItem(
                                text = stringResource(preset.name) + " · " + formatPercent(presetRange.fraction, 0),
                                tag = "preset-$i",
                                onPick = { combine ->
                                    applyPreset(presetRange, range, text, parseError, percent, presetsOpen, combine)
                                },
                            )
                        }
                        // The divider separating built-in presets from user ranges appears only
                        // when there is at least one user range.
                        if (userRanges.isNotEmpty()) HorizontalDivider()
                        val folders = remember(userRanges) { RangePresets.folders(userRanges) }
                        // User ranges whose name yields no folder are listed flat and unindented,
                        // ahead of any folder headers.
                        userRanges.filter { RangePresets.folderOf(it.name) == null }.forEach { u ->
                            userItem(onDeleteUserRange, range, text, parseError, percent, presetsOpen, u, indent = false)
                        }
                        folders.forEach { folder ->
                            val inside = userRanges.filter { RangePresets.folderOf(it.name) == folder }
                            // Each header click flips the flag. The first click stores true and
                            // expands the folder; the next stores false.
                            val open = openFolders[folder] == true
                            DropdownMenuItem(
                                text = { Text((if (open) "▾ " else "▸ ") + folder + " · " + inside.size, fontWeight = FontWeight.SemiBold) },
                                onClick = { openFolders[folder] = !open },
                                modifier = Modifier.testTag("folder-$folder"),
                            )
                            // Only an expanded folder lists its ranges, indented under the header.
                            if (open) inside.forEach { u ->
                                userItem(onDeleteUserRange, range, text, parseError, percent, presetsOpen, u, indent = true)
                            }
                        }
                        HorizontalDivider()
                        // Closes the menu, then passes the inverted current range through
                        // setFromGrid so text, percent and error follow the new grid.
                        DropdownMenuItem(
                            text = { Text(stringResource(Res.string.range_presets_invert)) },
                            onClick = {
                                presetsOpen.value = false
                                setFromGrid(range, text, parseError, percent, rangeOf(range).inverted())
                            },
                            modifier = Modifier.testTag("range-invert"),
                        )
                        // Disabled while the range is empty, so an empty range cannot be offered
                        // for saving. Clicking closes the menu and raises the saveDialog flag.
                        DropdownMenuItem(
                            text = { Text(stringResource(Res.string.range_presets_save)) },
                            enabled = !rangeOf(range).isEmpty,
                            onClick = {
                                presetsOpen.value = false
                                saveDialog.value = true
                            },
                            modifier = Modifier.testTag("range-save"),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
                .testTag("range-screen"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(Res.string.range_summary, formatPercent(rangeOf(range).fraction, 1)),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag("range-summary"),
            )
            Text(
                stringResource(Res.string.range_tap_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // The toggle reads the range through rangeOf at click time, so repeated taps build on
            // each other's results rather than on a captured value.
            RangeGrid(
                range = rangeOf(range),
                onToggleHand = { hand -> setFromGrid(range, text, parseError, percent, rangeOf(range).toggle(hand)) },
            )

            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(if (isBottomMode(bottomMode)) Res.string.range_bottom else Res.string.range_top),
                fontWeight = FontWeight.SemiBold,
            )
            // The slider works in fractions from 0 to 1, the same scale as HandRange.fraction used
            // to seed percent.
            Slider(
                value = percent.floatValue,
                onValueChange = { onPercentChanged(ranking, percent, bottomMode, range, text, parseError, it) },
                valueRange = 0f..1f,
                modifier = Modifier.testTag("range-percent"),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the flag changes here. The range stays as it is until the slider moves
                // again.
                Checkbox(checked = bottomMode.value, onCheckedChange = { bottomMode.value = it }, modifier = Modifier.testTag("range-bottom"))
                Text(stringResource(Res.string.range_bottom))
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = text.value,
                onValueChange = { v ->
                    setText(text, v)
                    setParseError(parseError, try { val r = HandRange.parse(v); setRange(range, r); setPercent(percent, r.fraction.toFloat()); null } catch (e: HandRange.ParseException) { e.message })
                },
                label = { Text(stringResource(Res.string.range_notation)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("range-notation"),
            )
            if (parseError.value != null) {
                // Shows the toRangeError form of the message when that is non-null, otherwise the
                // raw message. The empty string only satisfies the type, because this block runs
                // only with a non-null error.
                Text(
                    parseError.value?.toRangeError() ?: parseError.value ?: "",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("range-error"),
                )
            }

            Spacer(Modifier.height(16.dp))
            // Hands over the range as it is at click time. The button stays disabled while that
            // range is empty.
            Button(
                onClick = { onSelect(rangeOf(range)) },
                enabled = !rangeOf(range).isEmpty,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("range-apply"),
            ) { Text(stringResource(Res.string.range_apply)) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Percent is set to the raw slider value, not to the fraction of the range built from it, so the
 * two can differ slightly. For example, dragging to 0.25 in bottom mode stores 0.25 and the range
 * from HandRange.bottomPercent(0.25, ranking). The notation is then rewritten from that range, and
 * any parse error is cleared because the text now comes from a valid range.
 */
private fun onPercentChanged(
    ranking: HandRanking,
    percent: MutableFloatState,
    bottomMode: MutableState<Boolean>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    fraction: Float,
) {
    setPercent(percent, fraction)
    val r = if (isBottomMode(bottomMode)) {
        HandRange.bottomPercent(fraction, ranking)
    } else {
        HandRange.topPercent(fraction, ranking)
    }
    setRange(range, r)
    setText(text, r.toNotation())
    setParseError(parseError, null)
}

/**
 * Merges the preset into the current range using the chosen Combine mode, and updates every linked
 * field through setFromGrid. Only REPLACE closes the menu. Other modes leave it open, so several
 * presets can be applied in a row.
 */
private fun applyPreset(
    presetRange: HandRange,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String?>,
    percent: MutableFloatState,
    presetsOpen: MutableState<Boolean>,
    combine: Combine,
) {
    val merged = combine.apply(rangeOf(range), presetRange)
    setFromGrid(range, text, parseError, percent, merged)
    if (combine == Combine.REPLACE) setPresetsOpen(presetsOpen, false)
}
