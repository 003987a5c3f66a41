package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun introOkButton(vm: EquityViewModel) {
    TextButton(
        onClick = vm::dismissIntro,
        modifier = Modifier.testTag("intro-ok"),
    ) { introOkLabel() }
}

/** Starts the guided walkthrough, naming the hero with the localized "you" label. */
@Composable
private fun introGuideButton(vm: EquityViewModel) {
    // stringResource is composable, so the label must be read here during composition; it cannot
    // be called inside the onClick lambda.
    val you = stringResource(Res.string.guide_you)
    TextButton(
        onClick = { vm.startGuide(you) },
        modifier = Modifier.testTag("intro-guide"),
    ) { introGuideLabel() }
}

/** Saves the current text, then closes the dialog. */
@Composable
private fun textDialogSaveButton(
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
    tag: String,
) {
    TextButton(
        onClick = {
            onSave(textState.value)
            onDismiss()
        },
        modifier = Modifier.testTag("$tag-save"),
    ) { textDialogSaveLabel() }
}

@Composable
private fun textDialogCancelButton(onDismiss: () -> Unit) {
    // Cancel never calls onSave, so edits in textState are not passed on.
    TextButton(onClick = onDismiss) { textDialogCancelLabel() }
}

@Composable
private fun textDialogTitle(title: String) {
    Text(title)
}

/** Single-line fields use body text and a Done key; multi-line ones use mono text and start at 4 lines. */
@Composable
private fun TextDialogField(
    singleLine: Boolean,
    placeholder: String?,
    tag: String,
    textState: MutableState<String>,
) {
    OutlinedTextField(
        value = textState.value,
        onValueChange = { textState.value = it },
        modifier = Modifier.fillMaxWidth().keyboardField().testTag(tag),
        textStyle = if (singleLine) FloplineType.bodyLg else FloplineType.monoLg,
        placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = if (singleLine) doneKeyboardOptions() else KeyboardOptions.Default,
        keyboardActions = rememberDoneKeyboardActions(),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
    )
}

@Composable
private fun introOkLabel() {
    Text("Okay")
}

@Composable
private fun introGuideLabel() {
    Text("Guide")
}

@Composable
private fun textDialogSaveLabel() {
    Text("Save")
}

@Composable
private fun textDialogCancelLabel() {
    Text("Cancel")
}

@Composable
private fun randomDealMenuLabel(label: StringResource) {
    Text(stringResource(label))
}

/** Closes the menu, then deals a random board of the chosen texture. */
private fun randomDealMenuDeal(vm: EquityViewModel, texture: FlopTexture, open: MutableState<Boolean>) {
    open.value = false
    vm.dealRandomBoard(texture)
}
