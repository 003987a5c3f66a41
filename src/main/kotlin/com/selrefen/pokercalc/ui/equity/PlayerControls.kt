/*
 * Builds the equity screen's player-level Compose UI: a dropdown menu for each player with a
 * rename dialog, a notes preview and notes dialog, the intro dialog, the random-deal menu and the
 * library import dialog. Open and edit flags live in remembered MutableState holders. Menus pass
 * these holders down so each item handler can close its own menu before it calls an
 * EquityViewModel method. Text dialogs keep their edited text locally and hand it to onSave only
 * when Save is tapped. The import dialog keeps its text, an invalid flag and a result pair. A
 * non-null result switches the dialog from entry to the imported counts.
 */
package com.selrefen.pokercalc.ui.equity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.rename_title
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.notes_title
import com.selrefen.pokercalc.ui.components.SectionLabel
import com.selrefen.pokercalc.ui.theme.PokerTheme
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
import com.selrefen.pokercalc.resources.save
import com.selrefen.pokercalc.ui.components.FrameAction
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.dismissKeyboardOnOutsideTouch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import com.selrefen.pokercalc.resources.deal_for_all
import com.selrefen.pokercalc.resources.draw_into_letters
import com.selrefen.pokercalc.resources.fill_unknown
import com.selrefen.pokercalc.resources.for_target
import com.selrefen.pokercalc.resources.hits_button_flop
import com.selrefen.pokercalc.resources.hits_button_river
import com.selrefen.pokercalc.resources.hits_button_turn
import com.selrefen.pokercalc.resources.import_
import com.selrefen.pokercalc.resources.import_confirm
import com.selrefen.pokercalc.resources.import_invalid
import com.selrefen.pokercalc.resources.random_menu
import org.jetbrains.compose.resources.StringResource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.ui.pro.LocalProGate
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextButton
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.resources.library_import_done
import com.selrefen.pokercalc.resources.library_import_save
import com.selrefen.pokercalc.resources.random_board
import com.selrefen.pokercalc.resources.random_hands
import com.selrefen.pokercalc.resources.random_river
import com.selrefen.pokercalc.resources.random_turn
import com.selrefen.pokercalc.resources.texture_any
import com.selrefen.pokercalc.resources.texture_broadway
import com.selrefen.pokercalc.resources.texture_low
import com.selrefen.pokercalc.resources.texture_middle
import com.selrefen.pokercalc.resources.texture_monotone
import com.selrefen.pokercalc.resources.texture_paired
import com.selrefen.pokercalc.resources.texture_rainbow
import com.selrefen.pokercalc.resources.texture_two_tone
import androidx.compose.material3.AlertDialog
import com.selrefen.pokercalc.resources.action_cancel
import com.selrefen.pokercalc.resources.action_close
import com.selrefen.pokercalc.resources.action_import
import com.selrefen.pokercalc.resources.import_hint
import com.selrefen.pokercalc.resources.import_open_file
import com.selrefen.pokercalc.resources.import_result
import com.selrefen.pokercalc.resources.import_title
import com.selrefen.pokercalc.ui.components.LocalTextFiles
import com.selrefen.pokercalc.ui.components.TextAction
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.resources.board_breakdown
import com.selrefen.pokercalc.resources.clear
import com.selrefen.pokercalc.resources.folded
import com.selrefen.pokercalc.resources.link_remove
import com.selrefen.pokercalc.resources.mode_cards
import com.selrefen.pokercalc.resources.mode_range
import com.selrefen.pokercalc.resources.player_n
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.pro.ProGate

/**
 * Меню настроек игрока; по тапу на имя открывается список, из него — диалог переименования.
 */
@Composable
fun PlayerMenu(
    index: Int,
    player: PlayerInput,
    state: EquityUiState,
    vm: EquityViewModel,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    openState: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // Delegates to the hoisted openState. A caller can pass its own holder to open or observe the
    // menu. By default the holder is remembered here, and menu items close the menu by writing
    // openState.value directly.
    var open by openState
    // Kept as a holder, not just a delegate, because playerMenuContent needs the holder itself to
    // turn renaming on from inside the menu.
    val renameState = remember { mutableStateOf(false) }
    var renaming by renameState
    // The Box anchors the LedgerMenu dropdown to the name row. The row's test tag follows the
    // player index, so player 0 is "p0-menu".
    Box(modifier) {
        // Имя игрока; тап открывает меню.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.heightIn(min = Sizes.target)
                .clickable { open = true }
                .testTag("p$index-menu")
                .padding(end = FloplineTokens.Space.xs),
        ) {
            // weight(1f, fill = false) lets a long name shrink and ellipsize so the " ▾" marker
            // stays visible, without stretching a short name across the row.
            Text(
                playerLabel(state, index),
                style = FloplineType.titleMd,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Text(" ▾", style = FloplineType.bodySm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The content gets both openState and renameState, so the rename item can close this menu
        // and raise the rename flag in one click.
        LedgerMenu(
            open,
            { open = false },
            modifier = Modifier.exposeTestTags(),
        ) { playerMenuContent(compact, state, player, openState, vm, index, renameState) }
    }
    // Shown outside the Box while renaming is set. Save calls renamePlayer, then TextDialog's
    // onDismiss clears renaming, which removes the dialog.
    if (renaming) {
        // TextDialog reads initial only when it enters composition. Because the dialog leaves
        // composition on dismiss, each opening starts from the player's current name.
        TextDialog(
            title = stringResource(Res.string.rename_title),
            initial = player.name,
            singleLine = true,
            tag = "player-name",
            onSave = { renamePlayer(vm, index, it) },
            onDismiss = { renaming = false },
        )
    }
}

// Shows the notes and opens the notes dialog when it is tapped.
@Composable
fun NotesPreview(notes: String, vm: EquityViewModel) {
    // A local flag. A tap sets it, NotesDialog shows while it is true, and the dialog's onDismiss
    // clears it.
    var edit by remember { mutableStateOf(false) }
    // IntrinsicSize.Min gives the row the height of its tallest child. This lets the 3dp accent
    // bar's fillMaxHeight match the text column instead of taking unbounded height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { edit = true }
            .padding(bottom = FloplineTokens.Space.md)
            .testTag("notes-preview"),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(PokerTheme.colors.accent))
        Column(Modifier.padding(horizontal = FloplineTokens.Space.md, vertical = FloplineTokens.Space.xs)) {
            SectionLabel(stringResource(Res.string.notes_title))
            // Long notes are cut to three lines with an ellipsis. The full text is only visible in
            // the dialog.
            Text(
                notes,
                style = FloplineType.monoLg,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
    // The dialog is seeded with the notes passed to this preview when it opens.
    if (edit) NotesDialog(notes, vm, onDismiss = { edit = false })
}

/**
 * Same flow as NotesPreview, but started from a FrameAction. It reads state.notes at the moment
 * the dialog enters composition.
 */
@Composable
internal fun NotesButton(state: EquityUiState, vm: EquityViewModel) {
    var edit by remember { mutableStateOf(false) }
    FrameAction(
        text = stringResource(Res.string.notes_button),
        onClick = { edit = true },
        modifier = Modifier.testTag("notes-add"),
    )
    if (edit) {
        NotesDialog(state.notes, vm, onDismiss = { edit = false })
    }
}

/**
 * No local flag controls this dialog. The outside dismissal and both FrameActions call
 * vm.dismissIntro, so closing depends on the view model.
 */
@Composable
internal fun IntroDialog(vm: EquityViewModel) {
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
            // The remaining positional action slot. It also calls dismissIntro, so both buttons
            // act the same way.
            FrameAction(
                onClick = vm::dismissIntro,
                text = stringResource(Res.string.close)
            )
        },
        title = { LedgerLabel(stringResource(Res.string.intro_howto_title)) },
        text = {
            Column {
            // The four how-to steps appear in a fixed order. Each LedgerLine gets a null value, so
            // only its label row is drawn.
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
        }
    )
}

/**
 * A multi-line TextDialog. Save passes the text to vm.setNotes, and the caller's onDismiss clears
 * the flag that shows this dialog.
 */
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

/**
 * A generic edit dialog. The edited text stays local until Save, and Cancel or an outside
 * dismissal discards it without calling onSave.
 */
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
    // Seeded from initial only once, because remember has no key. A change to initial while the
    // dialog is open does not overwrite what the user typed.
    var text by remember { mutableStateOf(initial) }
    LedgerDialog(
        onDismiss,
        {
            // onSave runs before onDismiss, so the value is handed over before the caller's flag
            // removes the dialog. The tag is derived from the field tag, for example
            // "notes-text-save".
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
            // Cancel only calls onDismiss, so the typed text is dropped.
            FrameAction(
                text = stringResource(Res.string.cancel),
                onClick = onDismiss,
            )
        },
        title = { LedgerLabel(title) },
        text = {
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
                        // The placeholder is wrapped in a composable only when it is non-null, so
                        // a null placeholder leaves the field without one. It uses the faint color
                        // from LedgerTokens.
                        LedgerLabel(
                            text,
                            LedgerTokens.TextFaint
                        )
                    }
                })
        }
    )
}

/**
 * The holder is kept whole, not only through the delegate, so RandomDealMenuItems can close the
 * menu from its items.
 */
@Composable
fun RandomDealMenu(state: EquityUiState, vm: EquityViewModel) {
    val openState = remember { mutableStateOf(false) }
    var open by openState
    Box {
        // The label is the localized menu text plus " ▾".
        FrameAction(
            stringResource(Res.string.random_menu) + " ▾",
            onClick = { open = true },
            modifier = Modifier.testTag("board-random"),
        )
        // The items run in this order: board or next-street deals and random hands, then the
        // deal-for-all entries, then one entry per open seat, then draw-into-letters and
        // fill-unknown.
        LedgerMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            // The board deals by texture (or the next street) and random hands come first.
            RandomDealMenuItems(state, vm, openState)
            // Separates the board and hands section from the per-player deal entries.
            HorizontalDivider()
            // Each handler in this block calls the view model first and closes the menu
            // afterwards. The board items above do it the other way round.
            dropdownItem(
                stringResource(Res.string.deal_for_all),
                Modifier.testTag("board-random-all"),
            ) { vm.dealForAll(); open = false }
            // The same call as deal-for-all, but with focusedOnly = true.
            dropdownItem(
                stringResource(Res.string.for_target),
                Modifier.testTag("board-random-target"),
            ) { vm.dealForAll(focusedOnly = true); open = false }
            // One entry per seat whose fixedDeal is null. An unnamed seat falls back to a numbered
            // label, so seat 0 shows player_n with 1, while its tag keeps the 0-based index,
            // "board-random-seat-0".
            state.seats.filter { it.fixedDeal == null }.forEach { seat ->
                dropdownItem(
                    for_prefix + seat.name.ifEmpty { seatPlaceholder(seat.seat + 1) },
                    Modifier.testTag("board-random-seat-${seat.seat}"),
                ) { vm.dealForSeat(seat.seat); open = false }
            }
            // Uses the same fixedDeal == null test as the loop above, so the divider appears only
            // when at least one seat entry was drawn.
            if (state.seats.any { it.fixedDeal == null }) {
                HorizontalDivider()
            }
            // Asks the view model to draw into the selected slots, then closes the menu.
            dropdownItem(
                stringResource(Res.string.draw_into_letters),
                Modifier.testTag("board-random-letters"),
            ) { vm.drawIntoSelected(); open = false }
            // Asks the view model to fill the unknown cards, then closes the menu.
            dropdownItem(
                stringResource(Res.string.fill_unknown),
                Modifier.testTag("board-random-fill"),
            ) { vm.fillUnknown(); open = false }
        }
    }
}

/**
 * Maps the number of known board cards to the correct board-button label.
 * preflop (0 cards) -> hits_button_flop, flop (3) -> hits_button_turn,
 * turn (4) -> hits_button_river, river (5) -> hits_button_river.
 */
private fun hitsMenuLabel(knownBoardCount: Int): StringResource = when (knownBoardCount) {
    // Only 0 and 3 are matched exactly. Any other count, including 1, 2, 4 and 5, falls through to
    // the river label.
    0 -> Res.string.hits_button_flop
    3 -> Res.string.hits_button_turn
    else -> Res.string.hits_button_river
}

/**
 * Per-player controls: the player dropdown menu with the rename, fold, clear and remove
 * actions. On compact layouts the menu also holds the mode, hits and board entries.
 */

/**
 * The body of the player dropdown menu. The caller decides [compact]; this composable just
 * branches on it.
 */
@Suppress("LongParameterList")
@Composable
private fun ColumnScope.playerMenuContent(
    compact: Boolean,
    state: EquityUiState,
    player: PlayerInput,
    openState: MutableState<Boolean>,
    vm: EquityViewModel,
    index: Int,
    renameState: MutableState<Boolean>,
) {
    // The compact branch adds mode, hits and board items above the entries shared by every layout.
    if (compact) {
        // Compact layouts carry the mode choice (Hold'em only), hits and board in the menu.
        val mode = state.effectiveMode(player)
        // The mode choice is offered only for Hold'em. For other games no mode items appear, but
        // mode is still used by the board check below.
        if (state.game == GameType.HOLDEM) {
            // One item per InputMode entry. The remember keys include m.ordinal so each item keeps
            // its own handler, and tags use the lowercase name, for example "p1-menu-range".
            for (m in InputMode.entries) {
                DropdownMenuItem(
                    text = { modeItemText(m) },
                    onClick = remember(openState, vm, index, m.ordinal) {
                        { selectMode(vm, index, m, openState) }
                    },
                    modifier = Modifier.testTag("p$index-menu-${m.name.lowercase()}"),
                    leadingIcon = { modeLeadingIcon(m, mode) },
                )
            }
        }
        // Hidden for folded players and whenever the state reports hits as unavailable for this
        // player.
        if (!player.folded && state.hitsAvailable(player)) {
            DropdownMenuItem(
                text = { hitsLabel(state) },
                onClick = remember(openState, vm, index) {
                    { hitsClick(vm, index, openState) }
                },
                modifier = Modifier.testTag("p$index-menu-hits"),
            )
        }
        // Requires the player's effective mode to be RANGE, not just its stored mode, and the
        // state must allow board analysis for this player.
        if (mode == InputMode.RANGE && state.boardAnalysisAvailable(player)) {
            // The gate is read during composition because a CompositionLocal cannot be read inside
            // the click lambda. It is a remember key, so a new gate yields a new handler.
            val gate = LocalProGate.current
            DropdownMenuItem(
                text = boardLabel,
                onClick = remember(openState, gate, vm, index) {
                    { boardClick(gate, openState, vm, index) }
                },
                modifier = Modifier.testTag("p$index-menu-board"),
                trailingIcon = boardTrailing,
            )
        }
        // Separates the compact-only entries from those shown on every layout.
        HorizontalDivider()
    }
    // Rename is available on every layout: it closes the menu and opens the rename dialog.
    DropdownMenuItem(
        text = renameLabel,
        onClick = remember(openState) {
            {
                // Closing the menu first keeps it from showing behind the rename dialog. Setting
                // renameState makes PlayerMenu compose the TextDialog.
                openState.value = false
                renameState.value = true
            }
        },
        modifier = Modifier.testTag("p$index-rename"),
    )
    // Folding needs more than two active players; unfolding is always allowed.
    DropdownMenuItem(
        text = { foldLabel(player) },
        onClick = remember(openState, vm, index, player) {
            { foldClick(vm, index, player, openState) }
        },
        modifier = Modifier.testTag("p$index-fold"),
        enabled = player.folded || state.activeCount > 2,
    )
    // A null card means an empty slot, so Clear is offered only when at least one slot is filled.
    if (player.cards.any { it != null }) {
        DropdownMenuItem(
            text = clearLabel,
            onClick = remember(openState, vm, index) {
                { clearClick(vm, index, openState) }
            },
            modifier = Modifier.testTag("p$index-clear"),
        )
    }
    // Hidden when the reducer refuses to remove this player.
    if (EquityReducer.canRemovePlayer(state, index)) {
        // Closes the menu, then asks the view model to remove this player.
        DropdownMenuItem(
            text = removeLabel,
            onClick = remember(openState, vm, index) {
                { removeClick(vm, index, openState) }
            },
            modifier = Modifier.testTag("p$index-menu-remove"),
        )
    }
}

/**
 * Forwards the dialog text exactly as typed, with no trimming here.
 */
private fun renamePlayer(vm: EquityViewModel, index: Int, name: String) {
    vm.rename(index, name)
}

/**
 * An alternative intro action that closes the intro through dismissIntro. It is tagged "intro-ok".
 */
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
    // The localized label is resolved during composition, because stringResource cannot run inside
    // onClick. The click then passes the resolved string.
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
    // textState.value is read at click time, so Save hands over the latest typed text.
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
    // Closes without calling onSave, so edits are dropped.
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
    // The text lives in textState, which the caller shares with textDialogSaveButton so both see
    // the same value. Multi-line fields keep the default keyboard options but still get the Done
    // keyboard actions.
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

/**
 * The label text is a fixed English string, not a string resource.
 */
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
    // Resolves the resource during composition.
    Text(stringResource(label))
}

/** Closes the menu, then deals a random board of the chosen texture. */
private fun randomDealMenuDeal(vm: EquityViewModel, texture: FlopTexture, open: MutableState<Boolean>) {
    // The menu closes before the deal, so it is already dismissed when the board state changes.
    open.value = false
    vm.dealRandomBoard(texture)
}

// Items of the random deal menu: board deals depending on how much of the board is known,
// then the random hands item.
@Composable
private fun ColumnScope.RandomDealMenuItems(
    state: EquityUiState,
    vm: EquityViewModel,
    menuOpen: MutableState<Boolean>,
) {
    // Which board items appear depends only on knownBoardCount: 0, 5, or any other value.
    when (state.knownBoardCount) {
        // No board yet: a disabled header plus one item per flop texture.
        0 -> {
            // A disabled item with an empty onClick serves as a section header that cannot be
            // tapped.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.random_board)) },
                enabled = false,
                onClick = {},
            )
            // Eight textures in display order. Tags use the enum name as is, for example
            // "random-BROADWAY".
            listOf(
                FlopTexture.ANY to Res.string.texture_any,
                FlopTexture.BROADWAY to Res.string.texture_broadway,
                FlopTexture.MIDDLE to Res.string.texture_middle,
                FlopTexture.LOW to Res.string.texture_low,
                FlopTexture.PAIRED to Res.string.texture_paired,
                FlopTexture.MONOTONE to Res.string.texture_monotone,
                FlopTexture.TWO_TONE to Res.string.texture_two_tone,
                FlopTexture.RAINBOW to Res.string.texture_rainbow,
            ).forEach { (texture, label) ->
                DropdownMenuItem(
                    modifier = Modifier.testTag("random-${texture.name}"),
                    text = { Text(stringResource(label)) },
                    onClick = remember(vm, texture) {
                        {
                            // Closes the menu, then deals a board of this item's texture.
                            menuOpen.value = false
                            vm.dealRandomBoard(texture)
                        }
                    },
                )
            }
        }
        // Full board: nothing left to deal.
        5 -> {}
        // Partial board: deal the next street (turn when exactly the flop is known).
        else -> {
            // A count of 3 shows the turn label. Any other partial count, such as 4, shows the
            // river label. Both cases make the same dealRandomBoard(FlopTexture.ANY) call, so only
            // the label differs.
            val nextStreet = if (state.knownBoardCount == 3) Res.string.random_turn else Res.string.random_river
            DropdownMenuItem(
                modifier = Modifier.testTag("random-next"),
                text = { Text(stringResource(nextStreet)) },
                onClick = remember(vm) {
                    {
                        // Closes the menu, then deals the next street.
                        menuOpen.value = false
                        vm.dealRandomBoard(FlopTexture.ANY)
                    }
                },
            )
        }
    }
    // With a full board no items were drawn above, so the divider would only add a stray line.
    if (state.knownBoardCount != 5) {
        HorizontalDivider()
    }
    // Enabled only while some player in card mode still has an empty card slot.
    val hasCards = state.players.any {
        state.effectiveMode(it) == InputMode.CARDS && it.cards.any { c -> c == null }
    }
    DropdownMenuItem(
        modifier = Modifier.testTag("random-hands"),
        text = { Text(stringResource(Res.string.random_hands)) },
        enabled = hasCards,
        onClick = remember(vm) {
            {
                // Closes the menu, then deals random hands.
                menuOpen.value = false
                vm.dealRandomHands()
            }
        },
    )
}

// Confirm button of the import dialog: saves the pasted text, then turns into a done button.
@Composable
private fun ImportDialogBody(
    vm: EquityViewModel,
    onDismiss: () -> Unit,
    result: MutableState<Pair<Int, Int>?>,
    text: MutableState<String>,
    invalid: MutableState<Boolean>,
) {
    // Two stages. Before an import, Save is enabled for non-blank text. A null from importLibrary
    // raises the invalid flag, and a non-null pair is stored as the result, which swaps Save for
    // Done.
    if (result.value == null) {
        TextButton(
            modifier = Modifier.testTag("import-save"),
            enabled = !text.value.isBlank(),
            onClick = remember(vm) {
                {
                    val r = vm.importLibrary(text.value)
                    // A failed import leaves result null, so the Save button stays and the user
                    // can edit the text and try again.
                    if (r == null) invalid.value = true else result.value = r
                }
            },
        ) { Text(stringResource(Res.string.library_import_save)) }
    } else {
        TextButton(
            modifier = Modifier.testTag("import-done"),
            onClick = onDismiss,
        ) { Text(stringResource(Res.string.library_import_done)) }
    }
}

/**
 * All three holders are remembered here, so every new opening of the dialog starts empty, valid
 * and without a result.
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

    // onDismissRequest is the caller's onDismiss in both stages, so dismissing from outside also
    // works after a successful import.
    AlertDialog(
        modifier = Modifier.testTag("import-dialog"),
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.import_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each edit clears the invalid flag, so the error disappears as soon as the text
                // changes. The field shows between 4 and 8 lines.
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
                // A null provider means there is no file picker, and the action is left out.
                val files = LocalTextFiles.current
                /** Offered only where the platform has a file picker. */
                if (files != null && result.value == null) {
                    // Hidden once a result exists, just like the Import button.
                    TextAction(
                        stringResource(Res.string.import_open_file),
                        onClick = {
                            files.open()?.let {
                                // A non-null file text replaces the field and clears the error. A
                                // null return from open() leaves the current text as it was.
                                text.value = it
                                invalid.value = false
                            }
                        },
                        modifier = Modifier.testTag("import-open-file"),
                    )
                }
                // The pair is read in order as (ranges, spots) and passed as the two format
                // arguments of import_result.
                result.value?.let { (ranges, spots) ->
                    Text(
                        stringResource(Res.string.import_result, ranges, spots),
                        modifier = Modifier.testTag("import-result"),
                    )
                }
                // Shown until the next edit or a successful file load clears the flag.
                if (invalid.value) {
                    Text(stringResource(Res.string.import_invalid), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (result.value == null) {
                // Disabled for blank text, so importLibrary only ever runs on non-blank input.
                // A null result from it marks the text invalid.
                PrimaryActionButton(
                    label = stringResource(Res.string.action_import),
                    enabled = text.value.isNotBlank(),
                    onClick = {
                        val import = vm.importLibrary(text.value)
                        if (import == null) {
                            // The text stays in place so the user can correct it.
                            invalid.value = true
                        } else {
                            // Storing the pair hides the picker and Cancel, and switches the
                            // confirm slot to Close.
                            result.value = import
                        }
                    },
                    modifier = Modifier.testTag("import-confirm"),
                )
            } else {
                // After a successful import, Close is the only button left.
                PrimaryActionButton(
                    label = stringResource(Res.string.action_close),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("import-close"),
                )
            }
        },
        dismissButton = {
            if (result.value == null) {
                // Cancel exists only before an import. After success the dismiss slot is empty.
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) }
            }
        },
    )
}

// Menu entries of the player menu.

@Composable
private fun modeItemText(mode: InputMode) {
    // The when covers both InputMode entries as an expression, so adding a mode fails to compile
    // until it gets a label here.
    Text(
        stringResource(
            when (mode) {
                InputMode.CARDS -> Res.string.mode_cards
                InputMode.RANGE -> Res.string.mode_range
            },
        ),
    )
}

/** Closes the menu, then switches the player to [mode]. */
private fun selectMode(vm: EquityViewModel, index: Int, mode: InputMode, openState: MutableState<Boolean>) {
    // Closes the menu before switching the mode.
    openState.value = false
    vm.setMode(index, mode)
}

/** A check on the current mode; the same-size spacer keeps the other labels aligned. */
@Composable
private fun modeLeadingIcon(item: InputMode, mode: InputMode) {
    // The check and the spacer are both 14dp, so checked and unchecked labels start at the same x.
    if (item == mode) {
        LineIconView(LineIcon.CHECK, MaterialTheme.colorScheme.onSurface, Modifier.size(14.dp))
    } else {
        Spacer(Modifier.size(14.dp))
    }
}

@Composable
private fun hitsLabel(state: EquityUiState) {
    // The label follows the board count through hitsMenuLabel, so a flop-only board reads as the
    // turn label.
    Text(stringResource(hitsMenuLabel(state.knownBoardCount)))
}

private fun hitsClick(vm: EquityViewModel, index: Int, openState: MutableState<Boolean>) {
    // Closes the menu, then opens hits for this player.
    openState.value = false
    vm.openHits(index)
}

/**
 * Kept as a top-level composable lambda so the same instance can be passed as the text slot on
 * every composition.
 */
private val boardLabel: @Composable () -> Unit = { Text(stringResource(Res.string.board_breakdown)) }

/** The board breakdown is a Pro feature: the gate decides whether it opens. */
private fun boardClick(gate: ProGate, openState: MutableState<Boolean>, vm: EquityViewModel, index: Int) {
    // The menu closes unconditionally, whether or not the gate then runs the block that opens the
    // board analysis.
    openState.value = false
    gate.run(ProFeature.BOARD_BREAKDOWN) { vm.openBoardAnalysis(index) }
}

/** A lock while the board breakdown is not unlocked. */
private val boardTrailing: @Composable () -> Unit = {
    if (!LocalProGate.current.allows(ProFeature.BOARD_BREAKDOWN)) {
        // The lock is drawn only while the current gate does not allow the board breakdown. The
        // check runs during composition through LocalProGate.
        LineIconView(LineIcon.LOCK, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(14.dp))
    }
}

/**
 * Stored as a composable lambda and passed straight into the rename item's text slot.
 */
private val renameLabel: @Composable () -> Unit = { Text(stringResource(Res.string.rename_title)) }

/** "Folded", checked while the player is folded; picking it folds or unfolds. */
@Composable
private fun foldLabel(player: PlayerInput) {
    // The mark is appended to the localized word, so a folded player reads as that word plus " ✓".
    Text(stringResource(Res.string.folded) + if (player.folded) " ✓" else "")
}

private fun foldClick(vm: EquityViewModel, index: Int, player: PlayerInput, openState: MutableState<Boolean>) {
    // Toggles from the player value captured at composition. The caller's remember is keyed on
    // player, so the captured folded state follows updates.
    openState.value = false
    vm.setFolded(index, !player.folded)
}

/**
 * Stored as a composable lambda and passed straight into the clear item's text slot.
 */
private val clearLabel: @Composable () -> Unit = { Text(stringResource(Res.string.clear)) }

private fun clearClick(vm: EquityViewModel, index: Int, openState: MutableState<Boolean>) {
    // Closes the menu, then clears this player's hand.
    openState.value = false
    vm.clearHand(index)
}

/**
 * Stored as a composable lambda and passed straight into the remove item's text slot.
 */
private val removeLabel: @Composable () -> Unit = { Text(stringResource(Res.string.link_remove)) }

private fun removeClick(vm: EquityViewModel, index: Int, openState: MutableState<Boolean>) {
    // Closes the menu before the player list changes.
    openState.value = false
    vm.removePlayer(index)
}

// Entries of the random deal menu.

@Composable
private fun dropdownItem(text: String, modifier: Modifier, onClick: () -> Unit) {
    // A plain text item. The modifier has no default, so each call site must give its test tag.
    DropdownMenuItem(text = { Text(text) }, onClick = onClick, modifier = modifier)
}

/** Put before a seat's name in its own deal entry. */
private const val for_prefix = "→ "

/** The label of an unnamed seat, by its 1-based number. */
@Composable
private fun seatPlaceholder(number: Int): String = stringResource(Res.string.player_n, number)

// Dialog parts.

/** A dialog title line. */
@Composable
private fun LedgerLabel(text: String, color: Color = Color.Unspecified) {
    // Color.Unspecified lets Text fall back to the style's color, so only callers that pass a
    // color override it.
    Text(text, style = FloplineType.titleMd, color = color)
}

/** One line of a dialog body: the label, then the value when there is one. */
@Composable
private fun LedgerLine(label: String, value: String?) {
    // The label takes weight 1f, which pushes the optional value to the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = FloplineTokens.Space.xs)) {
        Text(label, style = FloplineType.bodyMd, modifier = Modifier.weight(1f))
        if (value != null) Text(value, style = FloplineType.monoMd)
    }
}

/** A dialog text field. */
@Composable
private fun LedgerInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    singleLine: Boolean,
    minLines: Int,
    placeholder: (@Composable () -> Unit)?,
) {
    // keyboardField is appended to the caller's modifier. Unlike TextDialogField, no keyboard
    // options or actions are set here.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.keyboardField(),
        textStyle = if (singleLine) FloplineType.bodyLg else FloplineType.monoLg,
        placeholder = placeholder,
        singleLine = singleLine,
        minLines = minLines,
    )
}

/**
 * The color is a composable getter, so it is read on each composition and follows the current
 * theme.
 */
private object LedgerTokens {
    /** Placeholder text. */
    val TextFaint: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}

/** The dialog's main action. */
@Composable
private fun PrimaryActionButton(label: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean = true) {
    // Wraps InkButton with a plain text label. It is enabled by default, so only the Import button
    // passes a condition.
    InkButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
}
