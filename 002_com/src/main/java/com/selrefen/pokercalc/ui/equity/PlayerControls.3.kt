package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.close
import com.selrefen.pokercalc.resources.intro_got_it_cta
import com.selrefen.pokercalc.resources.intro_howto_1
import com.selrefen.pokercalc.resources.intro_howto_2
import com.selrefen.pokercalc.resources.intro_howto_3
import com.selrefen.pokercalc.resources.intro_howto_4
import com.selrefen.pokercalc.resources.intro_howto_title
import com.selrefen.pokercalc.resources.notes_button
import com.selrefen.pokercalc.resources.notes_hint
import com.selrefen.pokercalc.resources.notes_title
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LedgerInput
import com.selrefen.pokercalc.ui.components.LedgerLabel
import com.selrefen.pokercalc.ui.components.LedgerLine
import com.selrefen.pokercalc.ui.components.LedgerTokens
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun NotesButton(state: EquityUiState, vm: EquityViewModel) {
    // The dialog is composed only while this is true. Closing it drops the dialog's remembered
    // text, so the next open starts again from the current notes.
    var edit by remember { mutableStateOf(false) }
    FrameAction(
        text = stringResource(Res.string.notes_button),
        onClick = { edit = true },
        modifier = Modifier.testTag("notes-add"),
    )
    if (edit) {
        val notes = state.notes
        NotesDialog(notes, vm, onDismiss = { edit = false })
    }
}

@Composable
internal fun IntroDialog(vm: EquityViewModel) {
    // Outside dismissal, "got it" and "close" all call `dismissIntro`, so any way out counts as
    // dismissing the intro.
    LedgerDialog(
        vm::dismissIntro,
        {
            FrameAction(
                onClick = vm::dismissIntro,
                text = stringResource(Res.string.intro_got_it_cta)
            )
        },
        modifier = Modifier.exposeTestTags(),
        {
            FrameAction(
                onClick = vm::dismissIntro,
                text = stringResource(Res.string.close)
            )
        },
        title = { LedgerLabel(stringResource(Res.string.intro_howto_title)) },
        body = {
            for (step in listOf(
                Res.string.intro_howto_1,
                Res.string.intro_howto_2,
                Res.string.intro_howto_3,
                Res.string.intro_howto_4
            )) {
                LedgerLine(
                    label = stringResource(step),
                    value = null
                )
            }
        }
    )
}

@Composable
internal fun NotesDialog(notes: String, vm: EquityViewModel, onDismiss: () -> Unit) {
    TextDialog(
        title = stringResource(Res.string.notes_title),
        initial = notes,
        singleLine = false,
        placeholder = stringResource(Res.string.notes_hint),
        tag = "notes-text",
        onSave = vm::setNotes,
        onDismiss = onDismiss
    )
}

@Composable
private fun TextDialog(
    title: String,
    initial: String,
    singleLine: Boolean,
    tag: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    placeholder: String? = null
) {
    // Read only on first composition: while the dialog stays open, a new `initial` does not
    // replace what the user is typing. Edits stay local until Save, so Cancel or an outside
    // dismiss drops them.
    var text by remember { mutableStateOf(initial) }
    LedgerDialog(
        onDismiss,
        {
            // The value is passed to `onSave` before the dialog closes. The tag is built from
            // `tag`, so the notes dialog's Save button is "notes-text-save".
            FrameAction(
                text = stringResource(Res.string.save),
                onClick = {
                    onSave(text)
                    onDismiss()
                },
                modifier = Modifier.testTag("$tag-save"),
            )
        },
        modifier = Modifier.exposeTestTags().dismissKeyboardOnOutsideTouch(),
        {
            FrameAction(
                text = stringResource(Res.string.cancel),
                onClick = onDismiss,
            )
        },
        title = { LedgerLabel(title) },
        body = {
            LedgerInput(
                value = text,
                onValueChange = {
                    text = it
                },
                modifier = Modifier.fillMaxWidth().testTag(tag),
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 3,
                placeholder = placeholder?.let { text ->
                    {
                        // `text` here is the placeholder string, which shadows the typed `text`
                        // state above.
                        LedgerLabel(
                            text,
                            LedgerTokens.TextFaint
                        )
                    }
                })
        }
    )
}
