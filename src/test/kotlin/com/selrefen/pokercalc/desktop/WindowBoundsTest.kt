package com.selrefen.pokercalc.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowBoundsTest {
    private val screen = ScreenArea(0f, 0f, 1920f, 1080f)

    @Test
    fun savedBoundsComeBackFromTheSettingsFile() {
        val dir = Files.createTempDirectory("pokercalc-window").toFile()
        DesktopPlatform.install("1.0.0", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        val moved = WindowBounds(100f, 50f, 1300f, 900f, maximized = false)
        DesktopPlatform.store.putString("desktopWindow", moved.format())
        // A new start opens the store from the file again.
        DesktopPlatform.install("1.0.0", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        val saved = WindowBounds.parse(DesktopPlatform.store.getString("desktopWindow"))
        assertEquals(moved, saved)
        assertEquals(moved, initialWindowBounds(saved, listOf(screen)))
    }

    @Test
    fun aSmallerScreenPullsTheWindowInsideIt() {
        val saved = WindowBounds(1500f, 700f, 1800f, 1000f, maximized = true)
        val laptop = ScreenArea(0f, 0f, 1366f, 740f)
        val fitted = initialWindowBounds(saved, listOf(laptop))
        // Off every screen, so it lands on the main one, cut down to its size.
        assertEquals(WindowBounds(0f, 0f, 1366f, 740f, maximized = true), fitted)
        // No saved window: 1280x800 centred on the main screen.
        assertEquals(WindowBounds(320f, 140f, 1280f, 800f, false), initialWindowBounds(null, listOf(screen)))
        // The minimum size never exceeds a small screen.
        assertEquals(1024f to 600f, minimumWindowSize(ScreenArea(0f, 0f, 1024f, 600f)))
    }

    @Test
    fun unreadableBoundsAreIgnored() {
        assertEquals(null, WindowBounds.parse("10,20,abc,600,false"))
        assertEquals(null, WindowBounds.parse("10,20,300,200,false"))
    }
}
