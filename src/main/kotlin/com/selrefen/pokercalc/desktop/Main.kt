package com.selrefen.pokercalc.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.selrefen.pokercalc.billing.Billing
import com.selrefen.pokercalc.billing.BrowserCheckoutStore
import com.selrefen.pokercalc.billing.DesktopTrial
import com.selrefen.pokercalc.billing.LinkService
import com.selrefen.pokercalc.billing.Linking
import com.selrefen.pokercalc.billing.Trials
import com.selrefen.pokercalc.billing.UnavailableStore
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import java.awt.Desktop
import java.awt.Dimension
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.debounce

/** Key in [DesktopPlatform.store] under which the window bounds are kept for the next start. */
private const val WINDOW_KEY = "desktopWindow"

fun main(args: Array<String>) {
    // Before AWT starts: force the light aqua appearance, name the app Flopline, and put
    // the menu bar into the screen menu bar.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameAqua")
    System.setProperty("apple.awt.application.name", "Flopline")
    System.setProperty("apple.laf.useScreenMenuBar", "true")
    // For example, "--size=1280x800" gives "size" to "1280x800". Arguments without '=' are
    // dropped, a value keeps any later '=', and a repeated key keeps its last value.
    val options = args
        .filter { it.startsWith("--") && '=' in it }
        .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    DesktopPlatform.install(
        version = System.getProperty("flopline.version") ?: "dev",
        debug = System.getProperty("flopline.debug") == "true",
        launchOverrides = options,
    )
    // Language and zoom are loaded after the platform is installed.
    DesktopLanguage.load()
    DesktopZoom.load()

    // A RevenueCat key builds a store that opens the checkout in the browser; without one,
    // the store is unavailable. Only the browser store gets a trial and device linking.
    val revenueCatKey = System.getProperty("flopline.revenuecat.key").orEmpty()
    // Only https purchase links are accepted.
    val purchaseLink = System.getProperty("flopline.purchase.link")?.takeIf { it.startsWith("https://") }
    Billing.install(
        if (revenueCatKey.isNotBlank()) BrowserCheckoutStore(DesktopPlatform.store, revenueCatKey, purchaseLink)
        else UnavailableStore,
    )
    // Trial and linking need the browser store, so with no RevenueCat key neither is installed.
    if (Billing.store is BrowserCheckoutStore) {
        Trials.install(DesktopTrial.service())
        // Device linking posts through the same service as the trial.
        Linking.install(LinkService(DesktopTrial::post), DesktopTrial.computerName(), DesktopTrial.platform)
    }

    // No analytics on the desktop.
    Telemetry.collects = false

    // Headless capture in debug builds: one PNG, then exit. `--render=out.png [--size=1280x800]`.
    val render = options["render"]
    // Outside debug builds a --render option is ignored and the normal window opens.
    if (render != null && DesktopPlatform.debug) {
        // "1280x800" splits into w = 1280, h = 800. A part that isn't a number, or a missing
        // second part, throws and stops the capture.
        val (w, h) = (options["size"] ?: "1280x800").split('x').map { it.toInt() }
        runBlocking { renderToPng(File(render), w, h) { DesktopApp(fitLarge = true) } }
        exitProcess(0)
    }

    val saved = WindowBounds.parse(DesktopPlatform.store.getString(WINDOW_KEY))
    application {
        // Screens are read once, and the initial bounds are fitted to them.
        val screens = remember { usableScreens() }
        val initial = remember { initialWindowBounds(saved, screens) }

        val windowState = rememberWindowState(
            size = DpSize(initial.width.dp, initial.height.dp),
            position = if (initial.x.isNaN()) WindowPosition.PlatformDefault else WindowPosition(initial.x.dp, initial.y.dp),
            placement = if (initial.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
        )
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Flopline",
            icon = painterResource("flopline-icon.png"),
        ) {
            // The minimum size follows the first usable screen.
            LaunchedEffect(Unit) {
                val (mw, mh) = minimumWindowSize(screens.firstOrNull())
                // Fractional sizes are cut down to whole pixels.
                window.minimumSize = Dimension(mw.toInt(), mh.toInt())
            }
            // The system About handler and the menu's About item open the same dialog.
            var showAbout by remember { mutableStateOf(false) }
            DisposableEffect(Unit) {
                val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
                if (desktop?.isSupported(Desktop.Action.APP_ABOUT) == true) desktop.setAboutHandler { showAbout = true }
                if (desktop?.isSupported(Desktop.Action.APP_PREFERENCES) == true) desktop.setPreferencesHandler {
                    AppCommands.send(AppCommand.SHOW_SETTINGS)
                }
                // Nothing is undone on dispose, so the handlers stay set.
                onDispose {}
            }

            // Keyed by the language, as DesktopApp is, so the menus are read again after a pick;
            // a menu bar set on a shown window needs the window laid out again.
            val language by DesktopLanguage.current.collectAsState()
            key(language) {
                DesktopMenuBar(windowState, onAbout = { showAbout = true }, onExit = ::exitApplication)
            }
            LaunchedEffect(language) { window.rootPane.revalidate() }
            if (showAbout) AboutDialog(onDismiss = { showAbout = false })

            // Checks once for an update; a dialog appears only when one is found, and not
            // for a version that was dismissed.
            UpdateCheck()

            // Saved only once the window has settled, not on every step of a drag.
            LaunchedEffect(windowState) {
                // Each change restarts the 500 ms wait, so a drag or resize is written once it has
                // stopped for half a second.
                snapshotFlow { Triple(windowState.placement, windowState.position, windowState.size) }
                    .debounce(500)
                    .collect { (placement, position, size) ->
                        // When not floating, keep the last floating bounds and record only
                        // the placement.
                        val previous = WindowBounds.parse(DesktopPlatform.store.getString(WINDOW_KEY))
                        // A floating window without a known position falls through to the previous
                        // bounds. If nothing was saved before, the collect returns and nothing is
                        // written.
                        val bounds = if (placement == WindowPlacement.Floating && position.isSpecified) {
                            WindowBounds(position.x.value, position.y.value, size.width.value, size.height.value, false)
                        } else {
                            // While maximized or fullscreen, the last floating size and position
                            // stay stored, so restoring from maximized returns to them.
                            previous?.copy(maximized = placement != WindowPlacement.Floating)
                        } ?: return@collect
                        DesktopPlatform.store.putString(WINDOW_KEY, bounds.format())
                    }
            }
            // The zoom is cut back where the window is too narrow for the large layout; the render
            // path uses the same setting.
            DesktopApp(fitLarge = true)
        }
    }
}

/** The window's update prompt: reads the `-Dflopline.updates` feed once and offers what it finds. */
@Composable
internal fun UpdateCheck() {
    var update by remember { mutableStateOf<DesktopUpdates.Update?>(null) }
    LaunchedEffect(Unit) {
        DesktopUpdates.check(System.getProperty("flopline.updates"), DesktopPlatform.version)?.let {
            // Only the exact dismissed version is skipped, so a newer version shows the
            // dialog again.
            if (DesktopPlatform.store.getString("updateDismissed") != it.version) update = it
        }
    }
    update?.let { available ->
        com.selrefen.pokercalc.desktop.UpdateDialog(
            update = available,
            onGetIt = {
                runCatching { Desktop.getDesktop().browse(URI(available.url)) }
                update = null
            },
            onLater = {
                DesktopPlatform.store.putString("updateDismissed", available.version)
                update = null
            },
        )
    }
}
