/*
 * Renders a range editor with a strip of saved user ranges, a HUD showing the lit-cell percent and
 * count with a reset, and a SAVE button that opens a naming dialog. Picking a saved range loads it
 * into the grid, while a delete request is only recorded in pendingDelete. The dialog keeps its
 * draft name in remembered state, clears it on opening and after saving, and passes the name with
 * the current range to onSaveUserRange. A range's folder travels inside that name string, so the
 * folder chips work by rewriting its prefix through RangePresets.folderOf and leafOf.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.components.InkChip
import com.selrefen.pokercalc.ui.theme.FloplineType

/**
 * Saving goes out through the callbacks, so the caller decides where a saved range is stored.
 */
@Composable
fun RangeEditorScreen(
    initial: HandRange,
    userRanges: List<UserRange>,
    onBack: () -> Unit,
    onDone: (HandRange) -> Unit,
    onSaveUserRange: (String, HandRange) -> Unit,
    onDeleteUserRange: (UserRange) -> Unit,
    initialText: String = "",
) {
    // onDelete does not delete anything; it only stores the chosen range in pendingDelete.
    SavedRangesStrip(
        userRanges = userRanges,
        currentRange = range.value,
        onPick = { setFromGrid(it) },
        onDelete = { ur -> pendingDelete = ur },
    )
    GridHud(percent = percent, count = lit.value.litCount, onReset = { resetAll() })
    // The draft survives recompositions and is cleared each time the dialog opens, so an old name
    // never carries over.
    val newName = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // remember has no keys here, so the folder list is read once on first composition and later
    // changes to RangePresets.folders are not shown.
    val existingFolders = androidx.compose.runtime.remember { RangePresets.folders }
    // An empty range cannot be saved, so the button is disabled and its border fades to match the
    // disabled look.
    OutlinedButton(
        onClick = {
            newName.value = ""
            saveDialog = true
        },
        enabled = !range.value.isEmpty,
        shape = androidx.compose.ui.graphics.RectangleShape,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (range.value.isEmpty) FloplineTokens.RuleSoft else FloplineTokens.Ink,
        ),
        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
            contentColor = FloplineTokens.Ink,
            disabledContentColor = FloplineTokens.InkFaint,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 3.dp),
        modifier = Modifier.height(34.dp).testTag("save-range-button"),
    ) { Text("SAVE", style = FloplineType.labelMd.copy(fontWeight = FontWeight.Bold)) }
    // Confirm is enabled only for a non-blank name, so a name of only spaces cannot be saved; the
    // callback runs before the dialog closes and the draft is cleared.
    if (saveDialog) AlertDialog(
        onDismissRequest = { saveDialog = false },
        confirmButton = {
            TextButton(
                onClick = {
                    onSaveUserRange(newName.value, range.value)
                    saveDialog = false
                    newName.value = ""
                },
                enabled = newName.value.isNotBlank(),
            ) { Text("SAVE", style = FloplineType.labelMd.copy(fontWeight = FontWeight.Bold)) }
        },
        dismissButton = {
            TextButton(onClick = { saveDialog = false }) {
                Text("CANCEL", style = FloplineType.labelMd.copy(fontWeight = FontWeight.Bold))
            }
        },
        title = { Text("SAVE RANGE", style = FloplineType.labelMd.copy(fontWeight = FontWeight.Bold)) },
        text = {
            Column {
                // Each edit is cut to its first 60 characters, so pasting 80 characters keeps only
                // 60.
                CalcTextField(
                    value = newName.value,
                    onValueChange = { v -> newName.value = v.take(60) },
                    singleLine = true,
                    placeholder = "Pre open query.",
                    modifier = Modifier.fillMaxWidth().testTag("save-range-name"),
                )
                Spacer(Modifier.height(6.dp))
                // The hint names RangePresets.GLOBAL_FOLDER, so it shows a nesting example that
                // uses a real folder.
                Text(
                    "TYPE A NEW FOLDER NAME, OR PICK AN EXISTING ONE. NEST WITH / (E.G. ${RangePresets.GLOBAL_FOLDER}/PRE OPEN).",
                    style = FloplineType.mono.copy(fontSize = 10.sp, lineHeight = 14.sp),
                )
                // The chip row and its spacer appear only when at least one folder exists.
                if (existingFolders.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A chip counts as selected only when the name's folder equals that folder
                        // exactly. If leafOf gives "Pre open", tapping an unselected chip for
                        // folder "A" sets the name to "A/Pre open", and tapping it again leaves
                        // just "Pre open".
                        existingFolders.forEach { folder ->
                            val inIt = RangePresets.folderOf(newName.value) == folder
                            InkChip(
                                selected = inIt,
                                // Toggles the folder prefix of the name, keeping its leaf.
                                onClick = {
                                    val leaf = RangePresets.leafOf(newName.value)
                                    newName.value = if (inIt) leaf else "$folder/$leaf"
                                },
                                modifier = Modifier.testTag("save-folder-$folder"),
                                height = 28.dp,
                            ) { Text(folder, style = FloplineType.labelMd) }
                        }
                    }
                }
            }
        },
    )
}
