package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.pro_restore
import com.selrefen.pokercalc.resources.pro_title
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.pro.ProBadge
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.stringResource

/**
 * Emits content directly, so it lays out in the caller's column.
 */
@Composable
private fun ColumnScope.GroupContent(content: @Composable () -> Unit) {
    content()
}

/**
 * Pro row with a badge, title, status text and chevron; open switches the badge, status colour and
 * restore link.
 */
@Composable
private fun ColumnScope.ProCardContent(
    onOpen: () -> Unit,
    open: Boolean,
    onRestore: () -> Unit,
    status: String,
) {
    Column(Modifier.fillMaxWidth()) {
        // The 56 dp minimum height keeps the whole row a full-size tap target even when the text
        // is short.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onOpen)
                .testTag("settings-pro")
                .padding(vertical = FloplineTokens.Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The locked badge appears only while open is false.
            ProBadge(showLocked = !open)
            Spacer(Modifier.width(FloplineTokens.Space.md))
            Text(
                stringResource(Res.string.pro_title),
                Modifier.weight(1f),
                style = FloplineType.titleMd
            )
            Spacer(Modifier.width(FloplineTokens.Space.sm))
            // Title and status split the free width equally; fill = false lets the status take
            // less than its half and stay right-aligned.
            Text(
                status,
                Modifier
                    .weight(1f, fill = false)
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
        // Restore is offered only while locked, with a divider separating it from the row above.
        if (!open) {
            Divider()
            LinkRow(stringResource(Res.string.pro_restore), null, "settings-restore", onRestore)
        }
    }
}
