package com.selrefen.pokercalc.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.selrefen.pokercalc.billing.MiniJson
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.update_available
import com.selrefen.pokercalc.resources.update_get_it
import com.selrefen.pokercalc.resources.update_later
import com.selrefen.pokercalc.resources.update_title
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.TextAction
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.ThemeMode
import com.selrefen.pokercalc.ui.theme.isDark
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * The update check: one small JSON feed read over HTTP from the URL that `-Dflopline.updates`
 * names, for example `{"version": "1.4.0", "url": "https://example.com/download"}`.
 */
object DesktopUpdates {

    /** A newer [version] than the running one, to be fetched from [url]. */
    data class Update(val version: String, val url: String)

    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /**
     * The update the feed at [feedUrl] offers, or null: when no feed is set, when it can't be
     * read (offline, timeout, not 200, malformed), or when its version is not newer than [version].
     */
    suspend fun check(feedUrl: String?, version: String): Update? {
        if (feedUrl.isNullOrBlank()) return null
        val body = withContext(Dispatchers.IO) {
            runCatching {
                val request = HttpRequest.newBuilder(URI(feedUrl))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build()
                client.send(request, HttpResponse.BodyHandlers.ofString())
                    .takeIf { it.statusCode() == 200 }
                    ?.body()
            }.getOrNull()
        } ?: return null
        val feed = runCatching { MiniJson.parse(body) as? Map<*, *> }.getOrNull() ?: return null
        val latest = (feed["version"] as? String)?.trim().orEmpty()
        val url = (feed["url"] as? String)?.trim().orEmpty()
        if (latest.isEmpty() || url.isEmpty()) return null
        return if (isNewer(latest, version)) Update(latest, url) else null
    }

    /**
     * Whether [candidate] is a later version than [current], comparing the leading numbers part by
     * part ("1.10" is after "1.9", "1.3" equals "1.3.0"). A version without leading numbers, such as
     * "dev", is never compared, so it is offered nothing.
     */
    internal fun isNewer(candidate: String, current: String): Boolean {
        val a = numbers(candidate) ?: return false
        val b = numbers(current) ?: return false
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun numbers(version: String): List<Int>? =
        Regex("""^\d+(\.\d+)*""").find(version.trim())?.value?.split('.')?.map { it.toIntOrNull() ?: return null }
}

/** Offers [update]: [onGetIt] opens its link, [onLater] skips this version. */
@Composable
fun UpdateDialog(update: DesktopUpdates.Update, onGetIt: () -> Unit, onLater: () -> Unit) {
    // Shown over the window, outside the app's theme, so it takes the stored theme like About.
    val mode = remember { ThemeMode.parse(DesktopPlatform.store.getString("themeMode")) }
    PokerTheme(mode.isDark()) {
        LedgerDialog(
            onDismiss = onLater,
            modifier = Modifier.testTag("update-dialog"),
            actions = {
                TextAction(stringResource(Res.string.update_later), onLater)
                TextAction(stringResource(Res.string.update_get_it), onGetIt)
            },
            title = { Text(stringResource(Res.string.update_title)) },
        ) {
            Text(stringResource(Res.string.update_available, update.version, DesktopPlatform.version))
        }
    }
}
