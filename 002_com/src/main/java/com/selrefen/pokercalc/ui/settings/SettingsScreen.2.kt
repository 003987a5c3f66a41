package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.settings_support
import com.selrefen.pokercalc.resources.support_copied
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Row that hands send a callback which shows the copied notice; the notice appears only if send
 * invokes that callback.
 */
@Composable
private fun SupportRow(send: (() -> Unit) -> Unit) {
    // The copied notice is cleared again five seconds after it appears.
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so setting it true again while already true does not restart the delay; the
    // notice still clears five seconds after it first appeared.
    LaunchedEffect(copied) { if (copied) { delay(5000L); copied = false } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.row(52.dp))
            .clickable { send { copied = true } }
            .testTag("settings-support")
            .padding(vertical = FloplineTokens.Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text column all width left after the spacer and chevron, keeping the
        // chevron at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(Res.string.settings_support), style = FloplineType.bodyLg)
            Spacer(Modifier.height(FloplineTokens.Space.xs))
            Text(
                text = "support@app.example",
                style = FloplineType.monoMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The spacer sits inside the condition so no extra gap remains once the notice is
            // cleared.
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
        LineIconView(LineIcon.CHEVRON, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
    }
}
