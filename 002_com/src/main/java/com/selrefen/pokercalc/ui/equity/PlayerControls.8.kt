package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.action_cancel
import com.selrefen.pokercalc.resources.action_close
import com.selrefen.pokercalc.resources.action_import
import com.selrefen.pokercalc.resources.import_hint
import com.selrefen.pokercalc.resources.import_invalid
import com.selrefen.pokercalc.resources.import_open_file
import com.selrefen.pokercalc.resources.import_result
import com.selrefen.pokercalc.resources.import_title
import com.selrefen.pokercalc.ui.components.LocalTextFiles
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.keyboardField
import org.jetbrains.compose.resources.stringResource

/**
 * Two phases: editing text until a successful import, then showing only the counts it applied.
 */
@Composable
fun ImportDialog(
    vm: EquityViewModel,
    onDismiss: () -> Unit,
) {
    val text = remember { mutableStateOf("") }
    val invalid = remember { mutableStateOf(false) }
    /** Non-null once the import applied: just the result and a Close button remain. */
    val result = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    AlertDialog(
        modifier = Modifier.testTag("import-dialog"),
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.import_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        invalid.value = false
                    },
                    modifier = Modifier.fillMaxWidth().keyboardField().testTag("import-text"),
                    readOnly = false,
                    placeholder = { Text(stringResource(Res.string.import_hint)) },
                    maxLines = 8,
                    minLines = 4,
                )
                val files = LocalTextFiles.current
                /** Offered only where the platform has a file picker. */
                if (files != null && result.value == null) {
                    TextAction(
                        label = stringResource(Res.string.import_open_file),
                        onClick = {
                            files.open()?.let {
                                // A null from open() leaves both the text and any error shown
                                // unchanged.
                                text.value = it
                                invalid.value = false
                            }
                        },
                        modifier = Modifier.testTag("import-open-file"),
                    )
                }
                // The pair is destructured in the order the view model returns it: ranges first,
                // then spots.
                result.value?.let { (ranges, spots) ->
                    Text(
                        stringResource(Res.string.import_result, ranges, spots),
                        modifier = Modifier.testTag("import-result"),
                    )
                }
                if (invalid.value) {
                    Text(stringResource(Res.string.import_invalid), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (result.value == null) {
                // Disabled for blank text, so importAssignments only ever runs on non-blank input.
                // A null result from it marks the text invalid.
                PrimaryActionButton(
                    label = stringResource(Res.string.action_import),
                    enabled = text.value.isNotBlank(),
                    onClick = {
                        val import = importAssignments(text.value)
                        if (import == null) {
                            // Any edit, typed or loaded from a file, resets this flag, so the
                            // error always refers to the current text.
                            invalid.value = true
                        } else {
                            // A non-null result switches the dialog to its result phase. The
                            // Import button becomes Close, Cancel disappears and the file picker
                            // is hidden. Editing the text afterwards never clears the result.
                            result.value = vm.importAssignments(import.heroRanges, import.board)
                        }
                    },
                    modifier = Modifier.testTag("import-confirm"),
                )
            } else {
                PrimaryActionButton(
                    label = stringResource(Res.string.action_close),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("import-close"),
                )
            }
        },
        dismissButton = {
            if (result.value == null) {
                // Once imported, Close is the only button. Dismissing from outside still calls
                // onDismiss.
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
            }
        },
    )
}
