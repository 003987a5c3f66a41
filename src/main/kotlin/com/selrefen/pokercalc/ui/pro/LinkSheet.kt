/*
 * Renders the device-linking sheet from a LinkViewModel's state flow. LinkSheet collects the state
 * and draws nothing until it is open; LinkContent then draws a header, a body picked by the
 * current LinkStep, an optional LinkProblem message and a device list. Every button only calls
 * back into the view model (showCode, enterCode, submit, back, remove, close), and the sheet
 * redraws from whatever state it publishes next. DeviceRow draws one list entry, and platformName
 * turns the entry's platform id into a label.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.billing.LinkedDevice
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.link_back
import com.selrefen.pokercalc.resources.link_code_hint
import com.selrefen.pokercalc.resources.link_connect
import com.selrefen.pokercalc.resources.link_connected
import com.selrefen.pokercalc.resources.link_devices
import com.selrefen.pokercalc.resources.link_enter
import com.selrefen.pokercalc.resources.link_enter_label
import com.selrefen.pokercalc.resources.link_failed
import com.selrefen.pokercalc.resources.link_intro
import com.selrefen.pokercalc.resources.link_limit
import com.selrefen.pokercalc.resources.link_offline
import com.selrefen.pokercalc.resources.link_remove
import com.selrefen.pokercalc.resources.link_show
import com.selrefen.pokercalc.resources.link_this_device
import com.selrefen.pokercalc.resources.link_title
import com.selrefen.pokercalc.resources.link_unknown_code
import com.selrefen.pokercalc.resources.pro_close
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.LedgerSheet
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

import org.jetbrains.compose.resources.stringResource

/**
 * Bottom sheet for linking devices so they share Pro, driven by [LinkViewModel]:
 * show a code on one device, enter it on another, and manage the linked devices.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkSheet(vm: LinkViewModel, hasPro: Boolean = false) {
    // collectAsState keeps this composable subscribed while it is in composition, so each new
    // LinkUiState from the view model triggers a recomposition.
    val state by vm.state.collectAsState()
    // Returning before LedgerSheet removes the whole sheet from composition, so state remembered
    // inside it, such as the text typed in the ENTER field, is discarded when the sheet closes.
    if (!state.open) return
    // The sheet's dismiss callback and the close icon below both go to vm::close, so every way of
    // closing reaches the view model the same way.
    LedgerSheet(vm::close) { LinkContent(state, vm, hasPro) }
}

/**
 * Takes the state as a parameter instead of collecting it, so it can be composed with any given
 * LinkUiState; all actions still go through vm.
 */
@Composable
internal fun LinkContent(state: LinkUiState, vm: LinkViewModel, hasPro: Boolean = false) {
    val space = FloplineTokens.Space
    // One muted colour is shared by the intro, the code hint and the device-list header.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Order matters: widthIn caps the content at 640dp on wide screens, and because padding comes
    // after verticalScroll it scrolls with the content. navigationBarsPadding keeps the last rows
    // clear of the system navigation bar.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .widthIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = space.lg, end = space.lg, bottom = space.lg)
                .exposeTestTags()
                .dismissKeyboardOnOutsideTouch()
                .testTag("link-sheet"),
    ) {
        // The title takes weight 1f, which pushes the close icon to the end of the row; heading
        // semantics lets screen readers treat it as the sheet title.
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(Res.string.link_title),
                style = FloplineType.titleXl,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            IconAction(
                stringResource(Res.string.pro_close),
                onClick = vm::close,
                modifier = Modifier.testTag("link-close"),
            ) {
                LineIconView(LineIcon.CLOSE, LocalContentColor.current, Modifier.size(18.dp))
            }
        }
        // The literal 5 is passed as a format argument to the intro string; the problem texts and
        // the device-list header get the same value.
        Text(stringResource(Res.string.link_intro, 5), style = FloplineType.bodyMd, color = muted)
        Spacer(Modifier.height(space.lg))

        when (state.step) {
            LinkStep.MENU -> {
                // the primary button is the likelier action: show where Pro is held,
                // enter everywhere else
                val showButton: @Composable () -> Unit = {
                    if (state.busy) {
                        // The spinner colour follows the button it sits in. With hasPro, the show
                        // button is the filled InkButton, so it uses onPrimary; otherwise it is
                        // the OutlineButton and uses ink.
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = if (hasPro) PokerTheme.colors.onPrimary else PokerTheme.colors.ink,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(Res.string.link_show))
                    }
                }
                // Both button contents and modifiers are built once and only their placement
                // changes, so the test tags "link-show" and "link-enter" stay on the same actions
                // whichever button is primary.
                val enterButton: @Composable () -> Unit = { Text(stringResource(Res.string.link_enter)) }
                val showMod = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("link-show")
                val enterMod = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("link-enter")
                // Only the order and style swap: with Pro, show is filled and on top; without it,
                // enter is. Both buttons are disabled while busy so a second request cannot start.
                if (hasPro) {
                    InkButton(vm::showCode, enabled = !state.busy, modifier = showMod) { showButton() }
                    Spacer(Modifier.height(space.sm))
                    OutlineButton(vm::enterCode, enabled = !state.busy, modifier = enterMod) { enterButton() }
                } else {
                    InkButton(vm::enterCode, enabled = !state.busy, modifier = enterMod) { enterButton() }
                    Spacer(Modifier.height(space.sm))
                    OutlineButton(vm::showCode, enabled = !state.busy, modifier = showMod) { showButton() }
                }
            }
            LinkStep.SHOW -> {
                // the code to type in on the other device
                val code = state.code?.shown ?: ""
                Text(code, style = FloplineType.figureXl, modifier = Modifier.testTag("link-code"))
                Text(stringResource(Res.string.link_code_hint), style = FloplineType.bodyMd, color = muted)
                Spacer(Modifier.height(space.sm))
                TextAction(stringResource(Res.string.link_back), onClick = vm::back, modifier = Modifier.testTag("link-back"))
            }
            LinkStep.ENTER -> {
                // Because remember sits inside the ENTER branch, the typed text lives only while
                // the step stays ENTER; going back or reaching CONNECTED drops it, so entering
                // again starts empty.
                var code by remember { mutableStateOf("") }
                // Input is cut to 12 characters, so pasting 15 characters keeps the first 12. The
                // keyboard is set to capitals, and the Done action comes from the shared keyboard
                // helpers.
                LedgerField(
                    value = code,
                    onValueChange = { code = it.take(12) },
                    label = stringResource(Res.string.link_enter_label),
                    keyboardOptions = doneKeyboardOptions().copy(capitalization = KeyboardCapitalization.Characters),
                    keyboardActions = rememberDoneKeyboardActions(),
                    modifier = Modifier.keyboardField().testTag("link-field"),
                )
                Spacer(Modifier.height(space.sm))
                // Enabled only when not busy and the text has a non-space character; the text is
                // passed to submit exactly as typed, without trimming.
                InkButton(
                    { vm.submit(code) },
                    enabled = !state.busy && code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("link-submit"),
                ) {
                    // While the submit call is in flight the label is replaced by a spinner,
                    // keeping the button's size from heightIn.
                    if (state.busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = PokerTheme.colors.onPrimary, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(Res.string.link_connect))
                    }
                }
                TextAction(stringResource(Res.string.link_back), onClick = vm::back, modifier = Modifier.testTag("link-back"))
            }
            // This step has no back action; the sheet is left through the close icon or by
            // dismissing it.
            LinkStep.CONNECTED -> {
                Row(
                    Modifier.testTag("link-connected"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LineIconView(LineIcon.CHECK, tint = PokerTheme.colors.positive, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(space.sm))
                    Text(stringResource(Res.string.link_connected), style = FloplineType.titleMd)
                }
            }
        }

        // A problem is shown under whatever step is current, so a failed show, enter or remove
        // leaves its message on screen until the view model clears state.problem.
        state.problem?.let { problem ->
            Spacer(Modifier.height(space.sm))
            // Each LinkProblem value maps to its own string, and 5 is passed as the format
            // argument for whichever string is chosen.
            val problemText =
                stringResource(
                    when (problem) {
                        LinkProblem.OFFLINE -> Res.string.link_offline
                        LinkProblem.UNKNOWN_CODE -> Res.string.link_unknown_code
                        LinkProblem.DEVICE_LIMIT -> Res.string.link_limit
                        LinkProblem.FAILED -> Res.string.link_failed
                    },
                    5,
                )
            Text(problemText, style = FloplineType.bodyMd, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("link-problem"))
        }

        // over the device limit, the devices to pick from for removal are listed
        val devices = if (state.problem == LinkProblem.DEVICE_LIMIT) state.limitDevices else state.devices
        // The section is hidden when the chosen list is empty. Under DEVICE_LIMIT an empty
        // limitDevices hides it even if state.devices has entries.
        if (devices.isNotEmpty()) {
            Spacer(Modifier.height(space.lg))
            // The header is formatted with the listed count and 5; three listed devices give the
            // arguments (3, 5).
            Text(
                stringResource(Res.string.link_devices, devices.size, 5),
                style = FloplineType.sectionLabel,
                color = muted,
            )
            Hairline()
            for (device in devices) {
                // The current device is found by comparing ids with state.thisDeviceId. Removal
                // passes only the device id, and every remove action is disabled while busy.
                DeviceRow(
                    device = device,
                    thisDevice = device.id == state.thisDeviceId,
                    enabled = !state.busy,
                    onRemove = { vm.remove(device.id) },
                )
            }
        }
    }
}

/** One linked device: its name, its platform, and a remove action for any device but this one. */
@Composable
private fun DeviceRow(
    device: LinkedDevice,
    thisDevice: Boolean,
    enabled: Boolean,
    onRemove: () -> Unit,
) {
    // Each row is at least 48dp tall; the name column takes the remaining width so the remove
    // action stays at the end.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("link-device"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
    ) {
        Column(Modifier.weight(1f)) {
            Text(device.name, style = FloplineType.bodyMd)
            val platform = platformName(device.platform)
            // For the current device, the platform label is wrapped in the link_this_device
            // string; other devices show the bare label.
            val line = if (thisDevice) stringResource(Res.string.link_this_device, platform) else platform
            Text(line, style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (!thisDevice) {
            TextAction(
                stringResource(Res.string.link_remove),
                onClick = onRemove,
                enabled = enabled,
                modifier = Modifier.testTag("link-remove"),
            )
        }
    }
    // A Hairline follows every row, and together with the one under the list header it separates
    // each device from its neighbours.
    Hairline()
}

/** Display label for a device's platform id; unknown ids are shown as they are. */
private fun platformName(id: String): String =
    when (id) {
        "android" -> "Android"
        "ios" -> "iPhone / iPad"
        "mac" -> "Mac"
        "linux" -> "Linux"
        "windows" -> "Windows"
        else -> id
    }
