package com.selrefen.pokercalc.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.selrefen.pokercalc.billing.EverythingFree
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import java.awt.Desktop
import java.awt.Dimension
import java.io.File
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * This one key is read at startup and written by the collector below, so both sides share a single
 * format.
 */
private const val WINDOW_KEY = "desktopWindow"

fun main(args: Array<String>) {
    // macOS: screen menu bar, app name and system appearance. Must be set before the first AWT call.
    System.setProperty("apple.laf.useScreenMenuBar", "true")
    System.setProperty("apple.awt.application.name", "Flopline")
    System.setProperty("apple.awt.application.appearance", "system")

    // Launch options arrive as `--key=value`; anything else is ignored.
    val launchArgs = args.filter { it.startsWith("--") && '=' in it }
        .associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    DesktopPlatform.install(
        version = System.getProperty("flopline.version") ?: "dev",
        debugBuild = System.getProperty("flopline.debug") == "true",
        launchArgs = launchArgs,
    )
    DesktopLanguage.load()

    Billing.install(EverythingFree)

    Telemetry.collects = false

    // Headless PNG mode: `--render=<path> --size=WxH` renders into an offscreen image and exits
    // before any window or saved state is touched. Only honored in a debug build; otherwise the
    // flag is ignored and a normal window launches.
    val renderPath = launchArgs["render"]
    if (renderPath != null && DesktopPlatform.debug) {
        // The size must be two integers joined by 'x', for example "640x480" gives 640 and 480. A
        // non-number throws, a value without 'x' fails the destructuring, and parts after the
        // second are ignored.
        val (widthArg, heightArg) = (launchArgs["size"] ?: "1280x800").split('x').map { it.toInt() }
        runBlocking {
            renderToPng(
                output = File(renderPath),
                width = widthArg,
                height = heightArg,
                // No transitions in a render: the screenshot must be the static destination.
                content = { AppRoot(animateChrome = false) },
            )
        }
        // The process exits here so a render never falls through to the window launch below.
        exitProcess(0)
    }

    // Read the saved frame before the first composition: it seeds the window placement.
    val savedBounds = WindowBounds.parse(DesktopPlatform.store.getString(WINDOW_KEY))

    application {
        val windowState = rememberWindowState(
            placement = if (savedBounds?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = savedBounds?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
            // First launch uses 1280x800; later launches reopen where the window was left.
            size = savedBounds?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(1280.dp, 800.dp),
        )

        Window(
            title = "Flopline",
            icon = painterResource("flopline-icon.png"),
            onCloseRequest = ::exitApplication,
            state = windowState,
        ) {
            // Minimum size only; no maximum is set.
            LaunchedEffect(Unit) { window.minimumSize = Dimension(720, 560) }

            // AppKit menu wiring:
            //  - About opens this window's About dialog.
            //  - Preferences posts AppCommand.SHOW_SETTINGS through AppCommands.
            // Either is skipped where the platform doesn't support the action.
            var showAbout by remember { mutableStateOf(false) }
            DisposableEffect(Unit) {
                val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
                // The handler only raises a flag, and the dialog itself is shown by the
                // composition.
                if (desktop?.isSupported(Desktop.Action.APP_ABOUT) == true) desktop.setAboutHandler { showAbout = true }
                if (desktop?.isSupported(Desktop.Action.APP_PREFERENCES) == true) {
                    desktop.setPreferencesHandler { AppCommands.send(AppCommand.SHOW_SETTINGS) }
                }
                // The handlers stay installed on dispose.
                onDispose { }
            }
            DesktopMenuBar(
                windowScope = this,
                windowState = windowState,
                onAbout = { showAbout = true },
                onExit = ::exitApplication,
            )

            if (showAbout) {
                AboutDialog(onClose = { showAbout = false })
            }

            // Persist the frame whenever it settles; the debounce keeps a live drag from writing to
            // the preference store on every change. Non-floating windows store no bounds of their
            // own and keep the last floating frame instead, only updating the maximized flag.
            LaunchedEffect(windowState) {
                // Each change to placement, position or size emits a new Triple, and the debounce
                // passes on only the last one after 500 ms of quiet.
                snapshotFlow { Triple(windowState.placement, windowState.position, windowState.size) }
                    .debounce(500)
                    .collect { (placement, position, size) ->
                        val floatingFrame = WindowBounds.parse(DesktopPlatform.store.getString(WINDOW_KEY))
                        // A window still at the platform default position has no coordinates yet,
                        // so its frame is not saved until it has a real position.
                        val toSave = if (placement == WindowPlacement.Floating && position.isSpecified) {
                            WindowBounds(
                                x = position.x.value,
                                y = position.y.value,
                                width = size.width.value,
                                height = size.height.value,
                                maximized = false,
                            )
                        } else {
                            // This is null when no floating frame has ever been saved. In that
                            // case a window that starts maximized writes nothing until it is
                            // floated once.
                            floatingFrame?.copy(maximized = placement != WindowPlacement.Floating)
                        }
                        // A null result leaves the stored value untouched instead of clearing it.
                        if (toSave != null) {
                            DesktopPlatform.store.putString(WINDOW_KEY, toSave.format())
                        }
                    }
            }

            DesktopApp()
        }
    }
}
