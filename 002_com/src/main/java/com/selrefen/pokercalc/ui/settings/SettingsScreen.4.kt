/*
 * Renders the settings page as a vertically scrolling column of four labelled sections. Each
 * control reads its current value from the view model's uiState and writes changes back through
 * view-model setters or the callbacks passed in. The theme choice leaves as an index through
 * onThemeMode, while odds format and hand ranking go straight to the view model. The language
 * label reaches its row through a composition local rather than a parameter. Import has no flow
 * here: tapping it sets a saveable flag that shows an overlay card with a "not available" note
 * until it is closed.
 */
package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.action_close
import com.selrefen.pokercalc.resources.guide_start
import com.selrefen.pokercalc.resources.guide_you
import com.selrefen.pokercalc.resources.import_not_available
import com.selrefen.pokercalc.resources.menu_export
import com.selrefen.pokercalc.resources.menu_help
import com.selrefen.pokercalc.resources.menu_import
import com.selrefen.pokercalc.resources.menu_theme
import com.selrefen.pokercalc.resources.settings_general
import com.selrefen.pokercalc.resources.settings_language
import com.selrefen.pokercalc.resources.settings_language_value
import com.selrefen.pokercalc.resources.settings_odds
import com.selrefen.pokercalc.resources.settings_section_data
import com.selrefen.pokercalc.resources.settings_section_help
import com.selrefen.pokercalc.resources.settings_section_ranking
import com.selrefen.pokercalc.resources.theme_dark
import com.selrefen.pokercalc.resources.theme_light
import com.selrefen.pokercalc.resources.theme_system
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.range.RankingMenu
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.ThemeMode
import org.jetbrains.compose.resources.stringResource

/** Display name of the current language; falls back to the default resource when not provided. */
private val LocalLanguageValue: ProvidableCompositionLocal<String?> = staticCompositionLocalOf { null }

/**
 * The settings screen: a scrolling list of sections (general, ranking, data, help).
 *
 * Rows are label on the left, the value or control on the right, with a divider
 * between rows. Controls reuse the neutral [SegmentedControl].
 */
@Composable
private fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeMode: (Int) -> Unit,
    onOpenLanguage: () -> Unit,
    justification: String,
    vm: EquityViewModel,
    exportLibrary: () -> Unit,
    sendSupport: (() -> Unit) -> Unit,
) {
    val state = vm.uiState
    val ui = args
    // Kept with rememberSaveable, so an open import card stays open when the screen is recreated,
    // such as after a configuration change.
    var importDialog by rememberSaveable { mutableStateOf(false) }
    SettingsRectPaintLayer(Modifier.fillMaxSize(), ui.bg0, ui.border, ui.inkDim)
    // Inside this provider the language row shows the justification argument as its value.
    CompositionLocalProvider(LocalLanguageValue provides justification) {
        Column(
            modifier = Modifier.fillMaxSize().then(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)),
        ) {
            SettingsSection(label = stringResource(Res.string.settings_general)) {
                ControlRow(stringResource(Res.string.menu_theme)) {
                    // The selected index is themeMode.ordinal, so the three labels must stay in
                    // ThemeMode's declaration order. The callback passes the tapped index straight
                    // to onThemeMode. Test tags come from the entry names, so an entry named DARK
                    // would be tagged "theme-dark".
                    SegmentedControl(
                        listOf(
                            stringResource(Res.string.theme_system),
                            stringResource(Res.string.theme_light),
                            stringResource(Res.string.theme_dark),
                        ),
                        themeMode.ordinal,
                        { onThemeMode(it) },
                        Modifier.width(228.dp),
                        ThemeMode.entries.map { "theme-" + it.name.lowercase() },
                        32.dp,
                        FloplineType.labelMd,
                    )
                }
                Divider()
                ControlRow(stringResource(Res.string.settings_odds)) {
                    // Index 1 ("n:1") means showOdds is true. Tapping 1 calls setShowOdds(true),
                    // and tapping 0 ("%") calls setShowOdds(false). The labels and test tags pair
                    // up by position.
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
                // The fallback string is used only when the local holds null.
                LinkRow(
                    stringResource(Res.string.settings_language),
                    LocalLanguageValue.current ?: stringResource(Res.string.settings_language_value),
                    "settings-language",
                    onOpenLanguage,
                )
            }
            SettingsSection(label = stringResource(Res.string.settings_section_ranking)) {
                // Gets the current ranking and a reference to the view-model setter, so any
                // selection made in the menu goes straight into the view model.
                RankingMenu(state.handRanking, vm::setHandRanking)
            }
            SettingsSection(label = stringResource(Res.string.settings_section_data)) {
                LinkRow(stringResource(Res.string.menu_export), null, "menu-export", { exportLibrary() })
                Divider()
                // Import only opens the local note card below and calls nothing on the view model.
                LinkRow(stringResource(Res.string.menu_import), null, "menu-import", { importDialog = true })
            }
            SettingsSection(label = stringResource(Res.string.settings_section_help)) {
                LinkRow(stringResource(Res.string.menu_help), null, "menu-help", vm::openHelp)
                Divider()
                // stringResource is composable, so the text is resolved here during composition
                // and captured by the click lambda, which cannot call it.
                val you = stringResource(Res.string.guide_you)
                LinkRow(stringResource(Res.string.guide_start), null, "menu-guide", { vm.startGuide(you) })
                Divider()
                // Receives sendSupport unchanged; this screen does not decide which callback is
                // handed to it.
                SupportRow(sendSupport)
            }
        }
    }
    // Shown only while importDialog is true. The close action below is the only place in this
    // screen that clears the flag.
    if (importDialog) {
        // A scrim with a centered card holding the "not available" note and its dismiss action.
        Box(
            modifier = Modifier.fillMaxSize().background(ui.overlayN900.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order sets the card width. The 16dp side margin applies first, then a 600dp
            // cap, then fill, so a 400dp-wide screen gets a 368dp card and a 1000dp screen gets a
            // 600dp one. Background and border come before the 20dp padding, so the padding falls
            // inside the border.
            Column(
                modifier = Modifier.padding(horizontal = 16.dp).widthIn(max = 600.dp)
                    .fillMaxWidth().testTag("dialog")
                    .background(ui.bg0).border(1.dp, ui.border).padding(20.dp),
            ) {
                Text(
                    text = stringResource(Res.string.menu_import),
                    style = FloplineType.headingMd.merge(TextStyle(color = ui.inkBright)),
                )
                // This uses the same order as the card: the 12dp vertical spacing sits outside the
                // input-coloured box, and the inner 12dp padding sits inside its border.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
                        .background(ui.bgInput).border(1.dp, ui.border).padding(12.dp),
                ) {
                    Text(
                        text = stringResource(Res.string.import_not_available),
                        style = FloplineType.bodySm,
                        softWrap = true,
                    )
                }
                // Modifier.align here comes from the enclosing Column's scope and pushes the close
                // action to the trailing edge.
                Row(
                    modifier = Modifier.align(Alignment.End).testTag("import-dismiss"),
                ) {
                    // Closing only resets the flag, which removes the overlay on the next
                    // recomposition.
                    CssAction(
                        label = stringResource(Res.string.action_close),
                        textColor = ui.inkDim,
                        onClick = { importDialog = false },
                    )
                }
            }
        }
    }
}
