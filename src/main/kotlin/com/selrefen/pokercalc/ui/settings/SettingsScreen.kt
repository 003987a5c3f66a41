/*
 * Builds the settings screen and connects its rows to the view model, the caller's callbacks and
 * the platform actions. SettingsScreen keeps three saveable states: the name of the open legal
 * page, whether the import dialog is open and whether the rules dialog is open. Rows, pending app
 * commands and the private helpers all drive the screen by writing to those states, and while a
 * page name is set the legal screen replaces the list. Export and support mail are built once as
 * remembered functions, so the rows and the command handler share them. The platform share and
 * mail actions can be replaced through the composition locals declared here.
 */
package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.export_file_name
import com.selrefen.pokercalc.resources.export_library
import com.selrefen.pokercalc.resources.export_library_sub
import com.selrefen.pokercalc.resources.import_library
import com.selrefen.pokercalc.resources.import_library_sub
import com.selrefen.pokercalc.resources.manage_ranges
import com.selrefen.pokercalc.resources.manage_ranges_sub
import com.selrefen.pokercalc.resources.paywall_learn
import com.selrefen.pokercalc.resources.paywall_learn_sub
import com.selrefen.pokercalc.resources.settings_about
import com.selrefen.pokercalc.resources.settings_appearance
import com.selrefen.pokercalc.resources.settings_footer
import com.selrefen.pokercalc.resources.settings_help
import com.selrefen.pokercalc.resources.settings_language
import com.selrefen.pokercalc.resources.settings_library
import com.selrefen.pokercalc.resources.settings_privacy
import com.selrefen.pokercalc.resources.settings_ranges
import com.selrefen.pokercalc.resources.settings_sharing
import com.selrefen.pokercalc.resources.settings_sharing_sub
import com.selrefen.pokercalc.resources.settings_support
import com.selrefen.pokercalc.resources.settings_support_sub
import com.selrefen.pokercalc.resources.settings_terms_sub
import com.selrefen.pokercalc.resources.settings_terms_title
import com.selrefen.pokercalc.resources.settings_theme
import com.selrefen.pokercalc.resources.settings_title
import com.selrefen.pokercalc.resources.settings_use_ranges
import com.selrefen.pokercalc.resources.settings_use_ranges_sub
import com.selrefen.pokercalc.resources.support_email_subject
import com.selrefen.pokercalc.resources.theme_dark
import com.selrefen.pokercalc.resources.theme_light
import com.selrefen.pokercalc.resources.theme_system
import com.selrefen.pokercalc.resources.version_value
import com.selrefen.pokercalc.resources.view_privacy_sub
import com.selrefen.pokercalc.resources.view_privacy_title
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.components.LocalTextFiles
import com.selrefen.pokercalc.ui.components.rememberAppVersion
import com.selrefen.pokercalc.ui.components.rememberOpenLanguageSettings
import com.selrefen.pokercalc.ui.components.rememberSendEmail
import com.selrefen.pokercalc.ui.components.rememberShareText
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.ImportDialog
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.ThemeMode
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.selrefen.pokercalc.resources.support_copied
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import com.selrefen.pokercalc.resources.settings_pro_unlock
import com.selrefen.pokercalc.resources.settings_pro_unlock_no_price
import com.selrefen.pokercalc.resources.settings_pro_unlocked
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.platformDescription
import androidx.compose.foundation.layout.ColumnScope
import com.selrefen.pokercalc.resources.pro_restore
import com.selrefen.pokercalc.resources.pro_title
import com.selrefen.pokercalc.ui.pro.ProBadge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import com.selrefen.pokercalc.ui.components.Hairline
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.Role
import com.selrefen.pokercalc.resources.licenses
import com.selrefen.pokercalc.resources.privacy_policy
import com.selrefen.pokercalc.resources.telemetry_hint
import com.selrefen.pokercalc.resources.telemetry_toggle
import com.selrefen.pokercalc.resources.terms_of_use
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.resources.link_title
import com.selrefen.pokercalc.resources.menu_theme
import com.selrefen.pokercalc.resources.settings_general
import com.selrefen.pokercalc.resources.settings_odds
import com.selrefen.pokercalc.resources.settings_language_value
import com.selrefen.pokercalc.resources.settings_section_ranking
import com.selrefen.pokercalc.resources.settings_section_data
import com.selrefen.pokercalc.resources.settings_section_help
import com.selrefen.pokercalc.resources.menu_export
import com.selrefen.pokercalc.resources.menu_import
import com.selrefen.pokercalc.resources.menu_help
import com.selrefen.pokercalc.resources.guide_start
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.range.RankingMenu

/** Overrides the platform share action; null uses the platform one. */
val LocalShareText = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** The language value shown in settings, or null. */
val LocalLanguageValue = staticCompositionLocalOf<String?> { null }

/** Overrides the platform mail sender; null uses the platform one. */
val LocalSendEmail = staticCompositionLocalOf<((EmailDraft, () -> Unit) -> Unit)?> { null }

/**
 * Settings: grouped settings rows, local library export/import and the legal pages.
 * Export writes the library blob ([EquityViewModel.exportLibrary]) through
 * [LocalTextFiles] when available, falling back to the share action otherwise.
 */
@Composable
fun SettingsScreen(
    state: EquityUiState,
    vm: EquityViewModel,
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    telemetryEnabled: Boolean,
    onTelemetryEnabled: (Boolean) -> Unit,
    contentPadding: PaddingValues,
    pro: ProUiState = ProUiState(),
    onOpenPro: () -> Unit = {},
    onRestorePro: () -> Unit = {},
    /** Opens the device-link sheet; null hides the row where linking isn't available. */
    onConnectDevice: (() -> Unit)? = null,
) {
    // The open legal page (a LegalDoc name) and the import dialog are kept in
    // rememberSaveable so they survive recreation.
    val page = rememberSaveable { mutableStateOf(null as String?) }
    val importDialog = rememberSaveable { mutableStateOf(false) }
    // The dialog is composed before the legal-page return below, so it stays up even while a legal
    // page is shown; its dismiss callback only clears the flag.
    if (importDialog.value) ImportDialog(vm, { importDialog.value = false })
    // The hand rankings that the RULES command opens.
    val rules = rememberSaveable { mutableStateOf(false) }
    // Composed above the early return like the import dialog, so the RULES command can open it
    // whether or not a legal page is showing.
    if (rules.value) RulesDialog { rules.value = false }
    // Platform share action, overridable through LocalShareText.
    val platformShare = rememberShareText()
    // rememberShareText is called whether or not an override exists, which keeps the composable
    // calls the same in both cases; a non-null LocalShareText value takes precedence.
    val share = LocalShareText.current ?: platformShare
    // The version feeds both the support mail body and the footer line.
    val version = rememberAppVersion()
    // Platform mail sender, overridable through LocalSendEmail.
    val platformSendEmail = rememberSendEmail()
    // Same rule as share: a non-null LocalSendEmail replaces the platform sender.
    val sendEmail = LocalSendEmail.current ?: platformSendEmail
    // Real file save where available; null falls back to sharing.
    val files = LocalTextFiles.current
    // Resolved during composition, because stringResource can't be called from inside the export
    // lambda.
    val exportName = stringResource(Res.string.export_file_name)
    // Keyed on every captured value, so a new view model, file saver, name or share action yields
    // a new lambda rather than one holding an old value.
    val exportLibrary = remember(vm, files, exportName, share) {
        {
            val library = vm.exportLibrary()
            // With a file saver, the blob is saved under the localized export name; without one,
            // the same text goes to the share action.
            if (files != null) files.save(exportName, library)
            else share(library)
            // Gives the lambda the type () -> Unit whatever files.save returns.
            Unit
        }
    }

    // Sends the support email; the given callback runs if the address was copied instead.
    val supportSubject = stringResource(Res.string.support_email_subject)
    // onDone is handed to sendEmail as its onCopied: it runs only when no mail client opened and
    // the address was copied instead. The command path passes an empty callback.
    val sendSupport: (() -> Unit) -> Unit = remember(sendEmail, supportSubject, version) {
        { onDone -> sendSupportEmail(sendEmail, supportSubject, version, onDone) }
    }

    // Handle a pending app command.
    val pending = AppCommands.pending.collectAsState()
    // Keyed on the pending command, so the effect restarts whenever a different command is posted;
    // a null value returns at once.
    LaunchedEffect(pending.value) {
        val cmd = pending.value ?: return@LaunchedEffect
        when (cmd) {
            // Each branch first calls AppCommands.take and acts only when it returns true;
            // commands not listed reach the else branch and are not taken here.
            AppCommand.IMPORT_LIBRARY -> if (AppCommands.take(cmd)) importDialog.value = true
            AppCommand.EXPORT_LIBRARY -> if (AppCommands.take(cmd)) exportLibrary()
            AppCommand.SUPPORT -> if (AppCommands.take(cmd)) sendSupport {}
            // Stores the enum name, the same form the legal rows write, so both routes reach the
            // page through the one LegalDoc.valueOf lookup below.
            AppCommand.PRIVACY -> if (AppCommands.take(cmd)) page.value = LegalDoc.PRIVACY.name
            AppCommand.TERMS -> if (AppCommands.take(cmd)) page.value = LegalDoc.TERMS.name
            AppCommand.RULES -> if (AppCommands.take(cmd)) rules.value = true
            else -> Unit
        }
    }

    // While a page name is set, the legal screen is drawn instead of the list; onClose clears the
    // name, which brings the list back on the next composition.
    page.value?.let { route ->
        val doc = LegalDoc.valueOf(route)
        // The stored string is passed to valueOf as is, so it has to be the name of a LegalDoc
        // constant.
        LegalScreen(doc, onClose = { page.value = null }, contentPadding = contentPadding)
        // Returning here skips everything below, so the language opener is only remembered while
        // the list is shown, while the dialogs and the command effect above stay active.
        return
    }

    val openLanguage = rememberOpenLanguageSettings()

    // The top and bottom insets are applied before verticalScroll, so they pad the viewport
    // instead of scrolling with the content; the horizontal gutter is applied inside the scroll.
    Column(
        Modifier.fillMaxSize()
            .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
            .verticalScroll(rememberScrollState())
            .widthIn(max = 720.dp)
            .padding(horizontal = FloplineTokens.Space.gutterPhone, vertical = FloplineTokens.Space.sm)
            .testTag("settings"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(Res.string.settings_title), style = FloplineType.titleLg,
            modifier = Modifier.padding(bottom = FloplineTokens.Space.md, top = FloplineTokens.Space.sm),
        )

        // Pro entry point, hidden while everything is free.
        if (!pro.everythingFree) {
            ProCard(pro, onOpenPro, onRestorePro)
            // The device-link row sits inside the same check, so it is hidden while everything is
            // free even when onConnectDevice is set.
            onConnectDevice?.let { LinkRow(stringResource(Res.string.link_title), null, "settings-link", it) }
        }

        Group(stringResource(Res.string.settings_general)) {
            ControlRow(stringResource(Res.string.menu_theme)) {
                // Labels run system, light, dark and the selected index is themeMode.ordinal, so
                // this order has to match ThemeMode.entries. Tapping index 2 passes
                // ThemeMode.entries[2] to onThemeMode. Test tags are built from the lowercased
                // entry names, so an entry named LIGHT gets theme-light.
                SegmentedControl(
                    listOf(
                        stringResource(Res.string.theme_system),
                        stringResource(Res.string.theme_light),
                        stringResource(Res.string.theme_dark),
                    ),
                    themeMode.ordinal,
                    { selectTheme(onThemeMode, it) },
                    Modifier.width(228.dp),
                    ThemeMode.entries.map { "theme-" + it.name.lowercase() },
                    32.dp,
                    FloplineType.labelMd,
                )
            }
            Divider()
            ControlRow(stringResource(Res.string.settings_odds)) {
                // Index 0 is percent and 1 is ratio. A true showOdds selects 1, a tap on index 1
                // calls setShowOdds(true), and any other index sets it false.
                SegmentedControl(
                    listOf("%", "n:1"),
                    if (state.showOdds) 1 else 0,
                    { vm.setShowOdds(it == 1) },
                    Modifier.width(150.dp),
                    listOf("odds-percent", "odds-ratio"),
                    32.dp,
                    FloplineType.monoMd,
                )
            }
            Divider()
            // LocalLanguageValue defaults to null; the row then shows the default resource string.
            LinkRow(
                stringResource(Res.string.settings_language),
                LocalLanguageValue.current ?: stringResource(Res.string.settings_language_value),
                "settings-language",
                openLanguage,
            )
        }
        Group(stringResource(Res.string.settings_section_ranking)) {
            // The ranking menu reads the current value from state and reports changes straight to
            // the view model.
            RankingMenu(state.handRanking, vm::setHandRanking)
        }
        Group(stringResource(Res.string.settings_section_data)) {
            // Same exportLibrary as the EXPORT_LIBRARY command, so the row and the command save or
            // share in the same way.
            LinkRow(stringResource(Res.string.menu_export), null, "menu-export", { exportLibrary() })
            Divider()
            // Only sets the flag; the dialog itself is composed near the top of SettingsScreen.
            LinkRow(stringResource(Res.string.menu_import), null, "menu-import", { importDialog.value = true })
        }
        Group(stringResource(Res.string.settings_section_help)) {
            LinkRow(stringResource(Res.string.menu_help), null, "menu-help", vm::showIntro)
            Divider()
            // Resolved during composition because stringResource can't run inside the click
            // lambda; startGuide gets the localized text.
            val you = stringResource(Res.string.guide_you)
            LinkRow(stringResource(Res.string.guide_start), null, "menu-guide", { vm.startGuide(you) })
            Divider()
            // Receives the same sendSupport as the SUPPORT command, but here the callback shows
            // the copied notice.
            SupportRow(sendSupport)
        }
        Group(stringResource(Res.string.settings_privacy)) {
            // The toggle shows the caller's telemetryEnabled and only reports changes through
            // onTelemetryEnabled. It keeps no state of its own. The privacy row opens the same page
            // as the PRIVACY command.
            TelemetryAndPrivacyRows(telemetryEnabled, onTelemetryEnabled, page)
        }
        Group(stringResource(Res.string.settings_about)) {
            // Like the privacy link, these rows open pages by writing a LegalDoc name into page.
            TermsAndLicensesRows(page)
        }
        // App version and footer line.
        val versionValue = stringResource(Res.string.version_value, version)
        // Shows the app name with the formatted version, then the footer on a second line.
        Text("Flopline $versionValue\n${stringResource(Res.string.settings_footer)}", style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = FloplineTokens.Space.md, bottom = FloplineTokens.Space.lg).testTag("settings-version"))
    }
}

/**
 * Sends the support mail on tap. When send reports that the address was copied instead, the row
 * shows a notice under the address.
 */
@Composable
private fun SupportRow(send: (() -> Unit) -> Unit) {
    // The copied notice is cleared again five seconds after it appears.
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so only a change of the flag restarts the timer. A second copy while the
    // notice is visible sets true again, leaves the key unchanged and does not extend the five
    // seconds.
    LaunchedEffect(copied) { if (copied) { delay(5000L); copied = false } }
    // The whole row is the tap target; the lambda given to send runs only on the copied path.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row(52.dp))
            .clickable { send { copied = true } }
            .testTag("settings-support")
            .padding(vertical = FloplineTokens.Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(Res.string.settings_support), style = FloplineType.bodyLg)
            Spacer(Modifier.height(FloplineTokens.Space.xs))
            // The address shown here is the same one sendSupportEmail puts into the draft.
            Text(
                text = "support@app.example",
                style = FloplineType.monoMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The notice adds a spacer and a line, so the row grows while it is visible; heightIn
            // only sets a minimum.
            if (copied) {
                Spacer(Modifier.height(FloplineTokens.Space.xs))
                Text(
                    text = stringResource(Res.string.support_copied),
                    style = FloplineType.bodySm,
                    color = PokerTheme.colors.positive,
                    modifier = Modifier.testTag("support-copied"),
                )
            }
        }
        Spacer(Modifier.width(FloplineTokens.Space.md))
        LineIconView(LineIcon.CHEVRON, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
    }
}

/**
 * Resolves the status text from the unlock state and price, then hands drawing to ProCardContent
 * inside an untitled ledger section.
 */
@Composable
private fun ProCard(pro: ProUiState, onOpen: () -> Unit, onRestore: () -> Unit) {
    val open = pro.unlocked
    // Unlocked label, or the unlock label with the price when one is known
    val status =
        if (open) {
            stringResource(Res.string.settings_pro_unlocked)
        } else {
            // A price such as 4.99 becomes the format argument of the unlock string; a null price
            // falls through to the no-price string.
            pro.price?.let { stringResource(Res.string.settings_pro_unlock, it) }
                ?: stringResource(Res.string.settings_pro_unlock_no_price)
        }
    // ProCardContent builds inside the LedgerSection column.
    LedgerSection(null) { ProCardContent(onOpen, open, onRestore, status) }
}

/**
 * Draws a label, an optional value and a chevron, with the whole row clickable under the given
 * test tag. With a value, label and value each have weight 1, so they split the width left beside
 * the chevron equally and the value is end-aligned; without one, the label takes all of that
 * width.
 */
@Composable private fun LinkRow(label: String, value: String?, tag: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = Sizes.row(52.dp)).focusRing().clickable(onClick = onClick).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = FloplineType.bodyLg)
        if (value != null) { Text(value, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(FloplineTokens.Space.sm)) }
        LineIconView(LineIcon.CHEVRON, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(14.dp))
    }
}

private fun readPage(pageState: MutableState<String>) = pageState.value
private fun writePage(pageState: MutableState<String>, value: String) { pageState.value = value }
private fun readImportDialog(importDialogState: MutableState<Boolean>) = importDialogState.value
private fun writeImportDialog(importDialogState: MutableState<Boolean>, value: Boolean) { importDialogState.value = value }
private fun readPending(pendingState: State<AppCommand?>) = pendingState.value
private fun readCopied(copiedState: MutableState<Boolean>) = copiedState.value
private fun writeCopied(copiedState: MutableState<Boolean>, value: Boolean) { copiedState.value = value }

/**
 * Builds the draft from the support address, the given subject and a body from supportBody with
 * the version and platformDescription(). onCopied is passed to sendEmail unchanged, so sendEmail
 * decides whether that callback ever runs.
 */
private fun sendSupportEmail(sendEmail: (EmailDraft, () -> Unit) -> Unit, supportSubject: String, version: String, onCopied: () -> Unit) {
    sendEmail(EmailDraft("support@app.example", supportSubject, supportBody(version, platformDescription())), onCopied)
}

/**
 * Maps a segment index to the ThemeMode at that position, so 0 gives the first entry; an index
 * beyond ThemeMode.entries throws IndexOutOfBoundsException.
 */
private fun selectTheme(onThemeMode: (ThemeMode) -> Unit, i: Int) { onThemeMode(ThemeMode.entries[i]) }

@Composable
private fun ColumnScope.GroupContent(content: @Composable () -> Unit) {
    content()
}

/**
 * Draws the main Pro row, which opens the Pro flow on tap, and adds a restore row below it only
 * while Pro is locked.
 */
@Composable
private fun ColumnScope.ProCardContent(
    onOpen: () -> Unit,
    open: Boolean,
    onRestore: () -> Unit,
    status: String,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onOpen)
                .testTag("settings-pro")
                .padding(vertical = FloplineTokens.Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge shows its locked form exactly when open is false.
            ProBadge(locked = !open)
            Spacer(Modifier.width(FloplineTokens.Space.md))
            Text(
                stringResource(Res.string.pro_title),
                Modifier.weight(1f),
                style = FloplineType.titleMd
            )
            Spacer(Modifier.width(FloplineTokens.Space.sm))
            // Title and status split the free width equally; the status fills its half, so
            // TextAlign.End keeps it right-aligned beside the chevron.
            Text(
                status,
                Modifier
                    .weight(1f)
                    .testTag("settings-pro-status"),
                color = if (open) PokerTheme.colors.positive else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                style = FloplineType.monoMd,
            )
            Spacer(Modifier.width(FloplineTokens.Space.sm))
            LineIconView(
                LineIcon.CHEVRON,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(14.dp),
            )
        }
        // Once unlocked, the card is just the single Pro row.
        if (!open) {
            Divider()
            LinkRow(stringResource(Res.string.pro_restore), null, "settings-restore", onRestore)
        }
    }
}

// Private composables that draw a titled ledger group, a divider,
// a ledger-style switch and a label row with a control on its right.

@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    // Each group is a titled LedgerSection; callers place Divider calls between its rows
    // themselves.
    LedgerSection(title) { content() }
}

@Composable
private fun Divider() = Hairline()

/**
 * Draws a square switch only and handles no input, so the surrounding row has to be made
 * toggleable, as TelemetryAndPrivacyRows does.
 */
@Composable
private fun LedgerSwitch(checked: Boolean) {
    val colors = PokerTheme.colors
    // The 16 dp thumb sits at the end when checked and at the start otherwise, inside a 44 by 24
    // dp track with xs padding; track and thumb swap between the selected and paper/ink colors.
    Box(
        modifier = Modifier
            .size(44.dp, 24.dp)
            .background(if (checked) colors.selected else colors.paper)
            .border(1.dp, colors.ink, RectangleShape)
            .padding(FloplineTokens.Space.xs),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(if (checked) colors.onSelected else colors.ink),
        )
    }
}

/**
 * Puts a label on the left and a control on the right.
 */
@Composable
private fun ControlRow(label: String, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row(52.dp))
            .padding(
                vertical = FloplineTokens.Space.xs,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes weight 1 and is cut to two lines with an ellipsis, while the control
        // keeps its own width, which here is the fixed width each segmented control sets.
        Text(label, style = FloplineType.bodyLg, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(FloplineTokens.Space.md))
        control()
    }
}

/**
 * Telemetry switch (shown only when telemetry collection is available),
 * followed by the privacy policy link.
 */
@Composable
private fun TelemetryAndPrivacyRows(
    telemetryEnabled: Boolean,
    onTelemetryEnabled: (Boolean) -> Unit,
    page: MutableState<String?>,
) {
    // When collection is off, the switch and its divider are left out and only the privacy link
    // remains.
    if (Telemetry.collects) {
        // toggleable makes the whole row the switch. A tap calls onTelemetryEnabled with the
        // opposite of telemetryEnabled, and the shown state changes only after the caller passes
        // the new value back.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = telemetryEnabled,
                    role = Role.Switch,
                    onValueChange = onTelemetryEnabled,
                )
                .testTag("settings-telemetry")
                .padding(vertical = FloplineTokens.Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(Res.string.telemetry_toggle), style = FloplineType.bodyLg)
                Spacer(Modifier.height(FloplineTokens.Space.xs))
                Text(
                    stringResource(Res.string.telemetry_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(FloplineTokens.Space.md))
            // Drawn from the same telemetryEnabled value; it has no click handling of its own.
            LedgerSwitch(telemetryEnabled)
        }
        Divider()
    }
    // Writes the LegalDoc name that SettingsScreen hands to valueOf; remember(page) keeps one
    // lambda for each state object across recompositions.
    LinkRow(
        stringResource(Res.string.privacy_policy),
        null,
        "legal-privacy",
        remember(page) { { page.value = "PRIVACY" } },
    )
}

/** Terms of use and licenses links, separated by a divider. */
@Composable
private fun TermsAndLicensesRows(page: MutableState<String?>) {
    // Each row stores a LegalDoc name in the shared page state, which SettingsScreen turns into
    // the legal screen.
    LinkRow(
        stringResource(Res.string.terms_of_use),
        null,
        "legal-terms",
        remember(page) { { page.value = "TERMS" } },
    )
    Divider()
    // LICENSES also has to be a LegalDoc constant name for the valueOf lookup in SettingsScreen to
    // succeed.
    LinkRow(
        stringResource(Res.string.licenses),
        null,
        "legal-licenses",
        remember(page) { { page.value = "LICENSES" } },
    )
}
