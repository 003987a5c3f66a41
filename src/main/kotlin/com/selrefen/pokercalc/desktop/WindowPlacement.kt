/*
 * Works out the desktop window's starting bounds and its layout scale. usableScreens lists the
 * screen areas through AWT, default screen first, each reduced by its insets. initialWindowBounds
 * picks the screen the saved window overlaps most, falling back to the first screen, then clamps
 * size and position to fit it. If reading the screens fails, the list is empty, and the saved
 * bounds are returned without any clamping.
 */
package com.selrefen.pokercalc.desktop

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import kotlin.math.max
import kotlin.math.min

internal const val MIN_FIT_SCALE = 0.6f

/**
 * Restores the previous size/position while auto-fitting to the current screen.
 * The returned size is always valid for the selected screen.
 */
internal fun initialWindowBounds(saved: WindowBounds?, screens: List<ScreenArea>): WindowBounds {
    // With no screens, no clamping happens: the saved bounds are returned unchanged, or 1280x800
    // with NaN position.
    val main = screens.firstOrNull()
        ?: return saved ?: WindowBounds(Float.NaN, Float.NaN, 1280f, 800f, false)
    // A saved window that touches no screen falls back to the main screen.
    val target = saved?.let { window ->
        screens.maxByOrNull { screen -> overlap(screen, window) }
            ?.takeIf { screen -> overlap(screen, window) > 0f }
    } ?: main
    // Minimums never exceed the target size, so the clamping below always leaves the size within
    // the screen.
    val (minW, minH) = minimumWindowSize(target)
    val width = (saved?.width ?: 1280f).coerceAtMost(target.width).coerceAtLeast(minW)
    val height = (saved?.height ?: 800f).coerceAtMost(target.height).coerceAtLeast(minH)
    // With no saved position the window is centred, e.g. target x 0, width 1920, window 1280 gives
    // 320. The clamps then keep it fully on the target.
    val x = (saved?.x ?: (target.x + (target.width - width) / 2))
        .coerceAtMost(target.x + target.width - width)
        .coerceAtLeast(target.x)
    val y = (saved?.y ?: (target.y + (target.height - height) / 2))
        .coerceAtMost(target.y + target.height - height)
        .coerceAtLeast(target.y)
    return WindowBounds(x, y, width, height, saved?.maximized ?: false)
}

/**
 * Scale taken from the zoom setting, reduced when the given width is narrower
 * than the large layout needs, but never below [MIN_FIT_SCALE].
 */
internal fun fitLargeScale(zoomPercent: Int, widthDp: Float): Float =
    min(zoomPercent / 100f, widthDp / 1201f).coerceAtLeast(MIN_FIT_SCALE)

internal fun minimumWindowSize(screen: ScreenArea?): Pair<Float, Float> =
    minOf(WindowBounds.MIN_WIDTH, screen?.width ?: WindowBounds.MIN_WIDTH) to
        minOf(WindowBounds.MIN_HEIGHT, screen?.height ?: WindowBounds.MIN_HEIGHT)

/**
 * Intersection area; edges that only touch, or no overlap at all, give 0. Example: screen
 * 0,0,1920,1080 and window 1800,100,400,300 give 120*300 = 36000.
 */
private fun overlap(a: ScreenArea, b: WindowBounds): Float {
    val w = min(a.x + a.width, b.x + b.width) - max(a.x, b.x)
    val h = min(a.y + a.height, b.y + b.height) - max(a.y, b.y)
    return if (w > 0f && h > 0f) w * h else 0f
}

@Suppress("TooGenericExceptionCaught")
internal fun usableScreens(): List<ScreenArea> = runCatching {
    val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val main = environment.defaultScreenDevice
    (listOf(main) + environment.screenDevices.filter { it != main }).map { device ->
        val configuration = device.defaultConfiguration
        val bounds = configuration.bounds
        // Insets remove the space the system reserves at the screen edges, such as a taskbar.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
        ScreenArea(
            x = (bounds.x + insets.left).toFloat(),
            y = (bounds.y + insets.top).toFloat(),
            width = (bounds.width - insets.left - insets.right).toFloat(),
            height = (bounds.height - insets.top - insets.bottom).toFloat(),
        )
    }
}.getOrDefault(emptyList())
