package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.licenses
import com.selrefen.pokercalc.resources.privacy_policy
import com.selrefen.pokercalc.resources.telemetry_hint
import com.selrefen.pokercalc.resources.telemetry_toggle
import com.selrefen.pokercalc.resources.terms_of_use
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Telemetry switch (shown only when telemetry collection is available),
 * followed by the privacy policy link.
 */
@Composable
private fun TelemetryAndPrivacyRows(
    telemetryEnabled: Boolean,
    onTelemetryEnabled: (Boolean) -> Unit,
    page: MutableState<String>,
) {
    if (Telemetry.collects) {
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
            // Weight gives the labels all the width left over, so a long hint wraps instead of
            // pushing the switch off the row's end.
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
            // The switch only mirrors telemetryEnabled. Taps are handled by the Row's toggleable,
            // so the whole row flips the setting and is announced as a single switch.
            LedgerSwitch(telemetryEnabled)
        }
        // The divider sits inside the check, so no stray separator appears above the privacy link
        // when the telemetry row is hidden.
        Divider()
    }
    // remember(page) keeps the same click lambda across recompositions and rebuilds it only when a
    // different state holder is passed in. The page key is a plain string, so a misspelling is not
    // caught at compile time.
    LinkRow(
        stringResource(Res.string.privacy_policy),
        null,
        "legal-privacy",
        remember(page) { { page.value = "PRIVACY" } },
    )
}

/** Terms of use and licenses links, separated by a divider. */
@Composable
private fun TermsAndLicensesRows(page: MutableState<String>) {
    LinkRow(
        stringResource(Res.string.terms_of_use),
        null,
        "legal-terms",
        remember(page) { { page.value = "TERMS" } },
    )
    Divider()
    LinkRow(
        stringResource(Res.string.licenses),
        null,
        "legal-licenses",
        remember(page) { { page.value = "LICENSES" } },
    )
}
