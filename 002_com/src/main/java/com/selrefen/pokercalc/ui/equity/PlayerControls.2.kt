package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.notes_title
import com.selrefen.pokercalc.ui.components.SectionLabel
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

// Shows the notes and opens the notes dialog when it is tapped.
@Composable
fun NotesPreview(notes: String, vm: EquityViewModel) {
    // Plain remember, so an open dialog closes after a configuration change.
    var edit by remember { mutableStateOf(false) }
    // IntrinsicSize.Min sizes the row to its content so the accent bar's fillMaxHeight stretches
    // to the text column's height; clickable comes before padding, so the bottom spacing is also
    // tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { edit = true }
            .padding(bottom = FloplineTokens.Space.md)
            .testTag("notes-preview"),
        verticalAlignment = Alignment.Top,
    ) {
        // Three-dp accent strip whose height follows the column through the row's intrinsic
        // height.
        Box(Modifier.width(3.dp).fillMaxHeight().background(PokerTheme.colors.accent))
        Column(Modifier.padding(horizontal = FloplineTokens.Space.md, vertical = FloplineTokens.Space.xs)) {
            SectionLabel(stringResource(Res.string.notes_title))
            // Preview clips to three lines with an ellipsis.
            Text(
                notes,
                style = FloplineType.monoLg,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
    // Dismissing clears the flag, which removes the dialog.
    if (edit) NotesDialog(notes, vm, onDismiss = { edit = false })
}
