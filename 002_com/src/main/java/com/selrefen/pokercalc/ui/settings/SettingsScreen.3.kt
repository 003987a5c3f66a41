package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.settings_pro_unlock
import com.selrefen.pokercalc.resources.settings_pro_unlock_no_price
import com.selrefen.pokercalc.resources.settings_pro_unlocked
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.platformDescription
import com.selrefen.pokercalc.ui.pro.ProUiState
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.ThemeMode
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ProCard(pro: ProUiState, onOpen: () -> Unit, onRestore: () -> Unit) {
    val open = pro.unlocked
    // Unlocked label, or the unlock label with the price when one is known
    val status =
        if (open) {
            stringResource(Res.string.settings_pro_unlocked)
        } else {
            pro.price?.let { stringResource(Res.string.settings_pro_unlock, it) }
                ?: stringResource(Res.string.settings_pro_unlock_no_price)
        }
    // Passes the LedgerSection receiver on so proCardContent can build inside that section.
    LedgerSection(null) { proCardContent(onOpen, open, onRestore, status, this) }
}

@Composable private fun LinkRow(label: String, value: String?, tag: String, onClick: () -> Unit) {
    // Minimum height comes from Sizes.row rather than a fixed 52.dp; the test tag identifies the
    // row in UI tests.
    Row(Modifier.fillMaxWidth().heightIn(min = Sizes.row(52.dp)).focusRing().clickable(onClick = onClick).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = FloplineType.bodyLg)
        // With a value, label and value split the space left of the chevron equally, both weighted
        // 1f. With null, the value text and its spacer are skipped and the label fills that space.
        if (value != null) { Text(value, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(FloplineTokens.Space.sm)) }
        LineIconView(LineIcon.CHEVRON, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(14.dp))
    }
}

/**
 * A read made through these helpers during composition still subscribes the calling composable to
 * the state.
 */
private fun readPage(pageState: MutableState<String>) = pageState.value
private fun writePage(pageState: MutableState<String>, value: String) { pageState.value = value }
private fun readImportDialog(importDialogState: MutableState<Boolean>) = importDialogState.value
private fun writeImportDialog(importDialogState: MutableState<Boolean>, value: Boolean) { importDialogState.value = value }
/**
 * Pending is read-only here, so it has no write helper.
 */
private fun readPending(pendingState: State<AppCommand?>) = pendingState.value
private fun readCopied(copiedState: MutableState<Boolean>) = copiedState.value
private fun writeCopied(copiedState: MutableState<Boolean>, value: Boolean) { copiedState.value = value }

private fun sendSupportEmail(sendEmail: (EmailDraft, () -> Unit) -> Unit, supportSubject: String, version: String, onCopied: () -> Unit) {
    // The body combines the app version with platformDescription(); onCopied goes to sendEmail
    // unchanged.
    sendEmail(EmailDraft("support@app.example", supportSubject, supportBody(version, platformDescription())), onCopied)
}

/**
 * The index follows the declaration order of ThemeMode.entries, so reordering that enum changes
 * which mode each index selects; an index outside 0 until entries.size throws
 * IndexOutOfBoundsException.
 */
private fun selectTheme(onThemeMode: (ThemeMode) -> Unit, i: Int) { onThemeMode(ThemeMode.entries[i]) }
