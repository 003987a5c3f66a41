/*
 * Tests the desktop update check against an HTTP server on the loopback address that serves a JSON
 * feed and counts requests. DesktopUpdates.check compares the feed version with the running one
 * and returns an Update only for a newer number. UpdateCheck shows a dialog for it, and Later
 * stores the offered version so the next start stays quiet. The feed address reaches the UI
 * through a system property set before each test and cleared after it.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The update check against a feed served on this machine. */
@OptIn(ExperimentalTestApi::class)
class DesktopUpdatesTest {
    /**
     * Mutable so a test can swap in an unreadable body between checks.
     */
    private var feed = """{"version": "1.4.0", "url": "https://example.com/download"}"""
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port; the real port is read back into the feed address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/feed.json") { exchange ->
            requests.incrementAndGet()
            val body = feed.toByteArray()
            // The declared length is the byte count of the encoded body, so the client reads
            // exactly that much.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/feed.json"

    @BeforeTest
    fun install() {
        val dir = Files.createTempDirectory("pokercalc-updates").toFile()
        // A fresh data directory for each test keeps a stored dismissal from leaking into other
        // runs.
        DesktopPlatform.install("1.3.2", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        System.setProperty("flopline.updates", url)
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        System.clearProperty("flopline.updates")
    }

    @Test
    fun aNewerVersionIsOfferedUntilLaterDismissesIt() = runComposeUiTest {
        var start by mutableIntStateOf(0)
        // Each start of the window checks again.
        setContent { key(start) { UpdateCheck() } }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("update-dialog")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Update available").assertExists()
        onNodeWithText("Later").performClick()
        waitForIdle()
        onNodeWithTag("update-dialog").assertDoesNotExist()
        assertEquals("1.4.0", DesktopPlatform.store.getString("updateDismissed"))

        // Changing the key disposes and recreates UpdateCheck, which counts as a new start and
        // makes the second request.
        start++
        waitUntil(timeoutMillis = 5_000) { requests.get() == 2 }
        // Give the answer time to arrive before checking that nothing was shown.
        Thread.sleep(300)
        waitForIdle()
        onNodeWithTag("update-dialog").assertDoesNotExist()
    }

    @Test
    fun theSameOrAnOlderVersionOffersNothing() = runBlocking {
        assertEquals(DesktopUpdates.Update("1.4.0", "https://example.com/download"), DesktopUpdates.check(url, "1.3.2"))
        assertNull(DesktopUpdates.check(url, "1.4.0"))
        // 1.10.0 counts as newer than 1.4.0, so version parts are compared as numbers, not as
        // text.
        assertNull(DesktopUpdates.check(url, "1.10.0"))
        // A build without a version number is offered nothing.
        assertNull(DesktopUpdates.check(url, "dev"))
        feed = "not json"
        assertNull(DesktopUpdates.check(url, "1.0.0"))
    }

    @Test
    fun noFeedOrAnUnreachableOneOffersNothing() = runBlocking {
        assertNull(DesktopUpdates.check(null, "1.0.0"))
        server.stop(0)
        assertNull(DesktopUpdates.check(url, "1.0.0"))
    }
}
