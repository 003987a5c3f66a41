/*
 * Lists every HandCategory as a numbered line in a dialog, with the strongest first. The dialog
 * closes through the caller's onDismiss. The caller keeps the open flag, so the dialog stays shown
 * until onDismiss clears it.
 */
package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.engine.HandCategory
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.rules_title
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.equity.categoryName
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/** The RULES command's page: the poker hand rankings, strongest first. */
@Composable
fun RulesDialog(onDismiss: () -> Unit) {
    // The Done action and the dialog's own dismiss both call the same onDismiss, so either path
    // closes the dialog.
    LedgerDialog(
        onDismiss = onDismiss,
        modifier = Modifier.testTag("rules"),
        actions = { TextAction(stringResource(Res.string.done), onDismiss) },
        title = { Text(stringResource(Res.string.rules_title)) },
    ) {
        // Because of the reversal, the last declared entry is numbered 1. The first declared entry
        // gets the number entries.size.
        Column {
            // HandCategory runs from the weakest hand to the strongest.
            HandCategory.entries.reversed().forEachIndexed { index, category ->
                Text("${index + 1}. ${categoryName(category)}", style = FloplineType.bodyLg)
            }
        }
    }
}
