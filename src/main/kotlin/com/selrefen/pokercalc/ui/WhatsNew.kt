package com.selrefen.pokercalc.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.intro_got_it_cta
import com.selrefen.pokercalc.resources.whats_new_1_2
import com.selrefen.pokercalc.resources.whats_new_1_3
import com.selrefen.pokercalc.resources.whats_new_title
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * "What's new" highlights shown on update. One short line per notable
 * release, keyed by major.minor.
 */
internal object WhatsNew {

    /** Settings key for the last release a modal was shown for. */
    const val SEEN_KEY = "whatsNewSeen"

    /**
     * Keys must match what majorMinor returns, e.g. "1.3". A release with no key here shows no
     * modal.
     */
    val NOTES: Map<String, StringResource> = mapOf(
        "1.2" to Res.string.whats_new_1_2,
        "1.3" to Res.string.whats_new_1_3,
    )

    /** Major.minor of [version] (e.g. "1.3.1" -> "1.3"), or null when it doesn't parse. */
    fun majorMinor(version: String): String? =
        Regex("""^(\d+)\.(\d+)""").find(version.trim())?.let { "${it.groupValues[1]}.${it.groupValues[2]}" }

    /**
     * The major.minor to show a modal for, or null for none.
     *
     * Nothing is shown when [current] doesn't parse, when it matches [lastSeen],
     * or when there is no [lastSeen] and the intro hasn't been seen yet
     * ([introSeen] mirrors the intro flag). Otherwise the current major.minor is
     * returned if it has a note.
     */
    fun toShow(current: String, lastSeen: String?, introSeen: Boolean): String? {
        // Only a leading number pair counts: "1.3.0-beta" gives "1.3", and "v1.3" gives null.
        val mm = majorMinor(current) ?: return null
        if (lastSeen == mm) return null
        // A fresh install that hasn't seen the intro gets no modal.
        if (lastSeen == null && !introSeen) return null
        return mm.takeIf { it in NOTES }
    }
}

/**
 * The "what's new" note for [version] (a major.minor that [WhatsNew.toShow] returned). Dismissing
 * it, by the button or outside, goes through [onDismiss], where the caller records it as seen.
 */
@Composable
fun WhatsNewDialog(version: String, onDismiss: () -> Unit) {
    val note = WhatsNew.NOTES[version] ?: return
    LedgerDialog(
        onDismiss = onDismiss,
        modifier = Modifier.exposeTestTags().testTag("whats-new"),
        title = { Text(stringResource(Res.string.whats_new_title)) },
        actions = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("whats-new-ok")) {
                Text(stringResource(Res.string.intro_got_it_cta))
            }
        },
    ) {
        Text(stringResource(note), style = FloplineType.bodyMd)
    }
}
