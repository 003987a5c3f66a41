/*
 * Lets the desktop user choose a UI language. DesktopApp reads the chosen tag from
 * DesktopLanguage.current and supplies localized values through composition locals.
 * LanguagePickerDialog lists a system entry plus the supported tags and sends a new choice back
 * through DesktopLanguage.pick. A null tag means the system language. Both composables recompose
 * when the shared state changes.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.cancel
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

@Composable
fun DesktopApp() {
    // collectAsState with no initial value reads the state's current value, so language is known
    // on first composition.
    val language by DesktopLanguage.current.collectAsState()
    // Keyed on the language so the whole tree is rebuilt when it changes.
    key(language) {
        // Resolved inside the key block, so after a switch the export and import labels are
        // re-read in the new language.
        val textFiles = DesktopTextFiles(stringResource(Res.string.menu_export), stringResource(Res.string.menu_import))
        // supported holds (tag, name) pairs; a null or unlisted tag falls back to the theme_system
        // label.
        val currentName = DesktopLanguage.supported.firstOrNull { it.first == language }?.second
            ?: stringResource(Res.string.theme_system)

        // Descendants get controlHeightPointer as their minimum interactive size instead of the
        // default.
        CompositionLocalProvider(
            LocalPointerUi provides true,
            LocalTextFiles provides textFiles,
            LocalLanguageValue provides currentName,
            LocalMinimumInteractiveComponentSize provides FloplineTokens.Space.controlHeightPointer,
        ) {
        }
    }
}

@Composable
fun LanguagePickerDialog(onDismiss: () -> Unit) {
    val picked by DesktopLanguage.current.collectAsState()
    // The null entry is put first, so the system row sits at index 0 and has no hairline above it.
    val options = listOf<Pair<String?, String>>(null to stringResource(Res.string.theme_system)) + DesktopLanguage.supported

    LedgerDialog(
        onDismiss = onDismiss,
        actions = { TextAction(stringResource(Res.string.cancel), onDismiss) },
        title = {},
    ) {
        Column(modifier = Modifier.testTag("language-picker")) {
            options.forEachIndexed { idx, (tag, name) ->
                if (idx > 0) Hairline()
                // The dialog closes first, and pick runs only for a different tag, so choosing the
                // current row only dismisses.
                val onSelect: () -> Unit = {
                    onDismiss()
                    if (tag != picked) DesktopLanguage.pick(tag)
                }
                // null == null, so the system row is highlighted when no language is chosen.
                val selected = tag == picked
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = FloplineTokens.Space.controlHeight)
                        .clickable(role = Role.RadioButton, onClick = onSelect)
                        .testTag("language-${if (tag == null) "system" else tag}"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The selected row uses the accent highlight with onAccent text for contrast,
                    // and the others use ink.
                    Text(
                        name,
                        modifier = Modifier.highlighter(selected, PokerTheme.colors.accent),
                        style = FloplineType.bodyLg,
                        color = if (selected) PokerTheme.colors.onAccent else PokerTheme.colors.ink,
                    )
                }
            }
        }
    }
}
