/*
 * Shows the desktop app at the user's zoom and offers a language picker. DesktopApp reads the
 * language and zoom flows, builds the file-dialog titles and the language's display name, and
 * turns the zoom into a scale. DesktopAppContent provides the scaled density and the desktop
 * locals around App. LanguagePickerDialog lists a system entry and the supported languages, and
 * hands any changed choice to DesktopLanguage.pick.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Density
import com.selrefen.pokercalc.App
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
import com.selrefen.pokercalc.resources.language
import com.selrefen.pokercalc.resources.menu_export
import com.selrefen.pokercalc.resources.menu_import
import com.selrefen.pokercalc.resources.theme_system
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.LocalPointerUi
import com.selrefen.pokercalc.ui.components.LocalTextFiles
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.settings.LocalLanguageValue
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop app content under the user's zoom. Pointer mode is forced on, and the minimum
 * interactive size is set to the pointer control height.
 */
@Composable
fun DesktopApp(fitLarge: Boolean = false) {
    val language by DesktopLanguage.current.collectAsState()
    // Keyed by the language so every resource string below is re-read after a switch.
    key(language) {
        // Titles for the file dialogs, read from resources here.
        val files =
            DesktopTextFiles(
                saveTitle = stringResource(Res.string.menu_export),
                openTitle = stringResource(Res.string.menu_import),
            )
        // Display name of the active language, or the system entry when none is picked.
        val languageValue =
            DesktopLanguage.supported.firstOrNull { it.first == language }?.second
                ?: stringResource(Res.string.theme_system)
        // The zoom is a percent, so 125 gives a scale of 1.25 unless fitLarge applies.
        val zoom by DesktopZoom.percent.collectAsState()
        val density = LocalDensity.current
        BoxWithConstraints {
            // With `fitLarge`, the scale also depends on the available width in dp.
            val scale =
                if (fitLarge && constraints.hasBoundedWidth) {
                    // maxWidth is in pixels at the unscaled density, so dividing by
                    // density.density gives dp: 1600 px at density 2 is 800 dp.
                    fitLargeScale(zoom, constraints.maxWidth / density.density)
                } else {
                    zoom / 100f
                }
            // Multiplying the density grows every dp and sp size by the same factor, and fontScale
            // is passed through unchanged.
            DesktopAppContent(Density(density.density * scale, density.fontScale), files, languageValue)
        }
    }
}

@Composable
private fun DesktopAppContent(
    scaled: Density,
    files: DesktopTextFiles,
    languageValue: String,
) {
    // Everything inside App measures with the scaled density. The minimum touch target is the
    // pointer control height, so controls are not padded to touch size.
    CompositionLocalProvider(
        LocalDensity provides scaled,
        LocalPointerUi provides true,
        LocalTextFiles provides files,
        LocalLanguageValue provides languageValue,
        LocalMinimumInteractiveComponentSize provides FloplineTokens.Space.controlHeightPointer,
    ) {
        App()
    }
}

/**
 * OS-language entry first, then one row per [DesktopLanguage.supported]; a click closes the dialog
 * and applies the language if it changed.
 */
@Composable
fun LanguagePickerDialog(onDismiss: () -> Unit) {
    val current by DesktopLanguage.current.collectAsState()
    // A null tag stands for the system entry. It comes first, so it sits at index 0.
    val options = listOf(null to stringResource(Res.string.theme_system)) + DesktopLanguage.supported
    LedgerDialog(
        onDismiss = onDismiss,
        actions = { TextAction(stringResource(Res.string.cancel), onDismiss) },
        title = { Text(stringResource(Res.string.language)) },
    ) {
        Column(modifier = Modifier.testTag("language-picker")) {
            // Index 0 gets no hairline, so hairlines fall only between rows.
            options.forEachIndexed { index, (tag, name) ->
                if (index > 0) Hairline()
                // The dialog always closes first. A language is applied only when the choice
                // differs from the current one, so picking the system entry while current is null
                // only closes the dialog.
                val onPick = {
                    onDismiss()
                    if (tag != current) DesktopLanguage.pick(tag)
                }
                // Each row is at least the standard control height tall and is announced as a
                // radio button.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = FloplineTokens.Space.controlHeight)
                            .clickable(role = Role.RadioButton, onClick = onPick)
                            .testTag("language-${tag ?: "system"}"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The active row draws onAccent text on the accent highlighter, and the other
                    // rows draw ink text without a highlight.
                    val color = if (tag == current) PokerTheme.colors.onAccent else PokerTheme.colors.ink
                    Text(
                        text = name,
                        modifier = Modifier.highlighter(tag == current, PokerTheme.colors.accent),
                        color = color,
                        style = FloplineType.bodyLg,
                    )
                }
            }
        }
    }
}
