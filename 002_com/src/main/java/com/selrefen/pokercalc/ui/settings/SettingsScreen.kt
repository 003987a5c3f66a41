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

/** Overrides the platform share action; null uses the platform one. */
val LocalShareText = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** The language value shown in settings, or null. */
val LocalLanguageValue = staticCompositionLocalOf<String?> { null }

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
) {
    // The open legal page (a LegalDoc name) and the import dialog are kept in
    // rememberSaveable so they survive recreation.
    val page = rememberSaveable { mutableStateOf(null as String?) }
    val importDialog = rememberSaveable { mutableStateOf(false) }
    // The import dialog is composed before the legal-page check, so it still shows when a legal
    // page is open. Both the command path and the library row open it through this same flag.
    if (importDialog.value) ImportDialog(vm, { importDialog.value = false })
    // Platform share action, overridable through LocalShareText.
    val platformShare = rememberShareText()
    // A non-null LocalShareText value always wins over the platform action. That value is also
    // what exportLibrary uses when files is null.
    val share = LocalShareText.current ?: platformShare
    val version = rememberAppVersion()
    // Platform mail sender, overridable through LocalSendEmail.
    val platformSendEmail = rememberSendEmail()
    // A non-null LocalSendEmail value always wins over the platform sender.
    val sendEmail = LocalSendEmail.current ?: platformSendEmail
    // Real file save where available; null falls back to sharing.
    val files = LocalTextFiles.current
    val exportName = stringResource(Res.string.export_file_name)
    // The lambda is rebuilt when vm, files, exportName or share changes. Any other captured value
    // would go stale here.
    val exportLibrary = remember(vm, files, exportName, share) {
        {
            val library = vm.exportLibrary()
            if (files != null) files.save(exportName, library)
            else share(library)
            // The explicit Unit fixes the lambda type to () -> Unit, whatever files.save returns.
            Unit
        }
    }

    // Sends the support email, then runs the given callback.
    val supportSubject = stringResource(Res.string.support_email_subject)
    // onDone runs right after sendEmail returns, not after the mail is sent. Both current callers
    // pass an empty callback.
    val sendSupport: (() -> Unit) -> Unit = remember(sendEmail, supportSubject, version) {
        { onDone ->
            sendEmail(supportSubject, version)
            onDone()
        }
    }

    // Handle a pending app command.
    val pending = AppCommands.pending.collectAsState()
    // This effect restarts whenever the pending command changes, and a null value exits at once.
    // Each branch acts only when AppCommands.take returns true for that command, so a command is
    // carried out only after it has been taken here. Any command not listed falls to the else
    // branch and is not taken by this screen.
    LaunchedEffect(pending.value) {
        val cmd = pending.value ?: return@LaunchedEffect
        when (cmd) {
            AppCommand.IMPORT_LIBRARY -> if (AppCommands.take(cmd)) importDialog.value = true
            AppCommand.EXPORT_LIBRARY -> if (AppCommands.take(cmd)) exportLibrary()
            AppCommand.SUPPORT -> if (AppCommands.take(cmd)) sendSupport {}
            AppCommand.PRIVACY -> if (AppCommands.take(cmd)) page.value = LegalDoc.PRIVACY.name
            AppCommand.TERMS -> if (AppCommands.take(cmd)) page.value = LegalDoc.TERMS.name
            else -> Unit
        }
    }

    // While a legal page is open, it replaces the whole settings list and the composable returns
    // early. LegalDoc.valueOf throws if the saved name matches no LegalDoc constant, so page must
    // only ever hold a LegalDoc name.
    page.value?.let { route ->
        val doc = LegalDoc.valueOf(route)
        LegalScreen(doc, onBack = { page.value = null }, contentPadding = contentPadding)
        return
    }

    val openLanguage = rememberOpenLanguageSettings()

    // The top and bottom content padding is applied before verticalScroll, so the scrolling area
    // stays inside that padding. The horizontal gutter is applied inside the scroll.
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
        if (!pro.everythingFree) ProCard(pro, onOpenPro, onRestorePro)

        Group(stringResource(Res.string.settings_appearance)) {
            // The segments appear in list order, SYSTEM, LIGHT, DARK. The theme value itself is
            // owned by the caller and only changed through onThemeMode.
            SegmentedRow(
                label = stringResource(Res.string.settings_theme),
                leading = Icons.Rounded.Palette,
                options = listOf(ThemeMode.SYSTEM to stringResource(Res.string.theme_system), ThemeMode.LIGHT to stringResource(Res.string.theme_light), ThemeMode.DARK to stringResource(Res.string.theme_dark)),
                selected = themeMode, onSelected = onThemeMode,
            )
            // Opens the platform's language settings.
            Row(
                Modifier.fillMaxWidth().heightIn(min = FloplineTokens.Size.MinTap)
                    .testTag("row-language")
                    .pressScale { openLanguage() }
                    .padding(horizontal = FloplineTokens.Space.md, vertical = FloplineTokens.Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(Icons.Rounded.Language, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(FloplineTokens.Size.IconInline))
                Spacer(Modifier.width(FloplineTokens.Space.sm))
                Text(stringResource(Res.string.settings_language), Modifier.weight(1f), style = FloplineType.body)
                // LocalLanguageValue defaults to null, so the value text and its spacer appear
                // only when a provider sets it. The chevron always shows.
                val language = LocalLanguageValue.current
                language?.let {
                    Text(it, style = FloplineType.body, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.testTag("language-value"))
                    Spacer(Modifier.width(FloplineTokens.Space.xs))
                }
                AppIcon(Icons.Rounded.ChevronRight, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(FloplineTokens.Size.IconInline))
            }
        }
        Group(stringResource(Res.string.settings_ranges)) {
            // The toggle reads state.useRanges and writes only through vm.setUseRanges.
            ToggleRow(stringResource(Res.string.settings_use_ranges), stringResource(Res.string.settings_use_ranges_sub), state.useRanges) { vm.setUseRanges(it) }
            ActionRow(Icons.Rounded.Map, stringResource(Res.string.manage_ranges), stringResource(Res.string.manage_ranges_sub)) {
                vm.openRangeManager { vm.openRangeEditor(null) }
            }
        }
        Group(stringResource(Res.string.settings_library)) {
            ActionRow(Icons.Rounded.FileUpload, stringResource(Res.string.export_library), stringResource(Res.string.export_library_sub)) { exportLibrary() }
            ActionRow(Icons.Rounded.FileDownload, stringResource(Res.string.import_library), stringResource(Res.string.import_library_sub)) { importDialog.value = true }
        }
        Group(stringResource(Res.string.settings_help)) {
            ActionRow(Icons.AutoMirrored.Rounded.MenuBook, stringResource(Res.string.paywall_learn), stringResource(Res.string.paywall_learn_sub)) { vm.openOnboarding() }
            ActionRow(Icons.Rounded.Inbox, stringResource(Res.string.settings_support), stringResource(Res.string.settings_support_sub)) { sendSupport {} }
        }
        Group(stringResource(Res.string.settings_privacy)) {
            // The toggle shows the caller's telemetryEnabled and only reports changes through
            // onTelemetryEnabled. It keeps no state of its own.
            ToggleRow(stringResource(Res.string.settings_sharing), stringResource(Res.string.settings_sharing_sub), telemetryEnabled, onCheckedChange = onTelemetryEnabled)
            // This row opens the same page as the PRIVACY command, by setting page to the enum
            // name.
            ActionRow(Icons.Rounded.Security, stringResource(Res.string.view_privacy_title), stringResource(Res.string.view_privacy_sub)) { page.value = LegalDoc.PRIVACY.name }
        }
        Group(stringResource(Res.string.settings_about)) {
            ActionRow(Icons.Rounded.Info, stringResource(Res.string.settings_terms_title), stringResource(Res.string.settings_terms_sub)) { page.value = LegalDoc.TERMS.name }
        }
        // App version and footer line.
        val versionValue = stringResource(Res.string.version_value, version)
        // The "Flopline" prefix is a fixed literal and is not localized. The version string is
        // formatted into version_value, and the footer goes on a second line.
        Text("Flopline $versionValue\n${stringResource(Res.string.settings_footer)}", style = FloplineType.monoMd, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = FloplineTokens.Space.md, bottom = FloplineTokens.Space.lg).testTag("settings-version"))
    }
}
