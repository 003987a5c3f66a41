/*
 * Checks that the desktop platform keeps settings in a properties file under its data directory,
 * and that debug launch options shadow stored values without replacing them on disk. Each install
 * swaps the global store, so these tests share state through DesktopPlatform.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.desktop.DesktopPlatform
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class PropertiesStoreTest {
    private val dir: File = Files.createTempDirectory("pokercalc-settings").toFile()

    @AfterEach
    fun cleanUp() {
        // Reinstalling a plain non-debug build drops this test's directory and options, so later
        // tests do not write into the deleted folder.
        DesktopPlatform.install("dev", false)
        dir.deleteRecursively()
    }

    @Test
    fun settingsSurviveARestartAndDebugOptionsOverrideThem() {
        val options = mapOf("dataDir" to dir.path, "fakeStore" to "pro")
        DesktopPlatform.install("1", true, options)
        DesktopPlatform.store.putString("themeMode", "2")
        // A value with a line break, non-ASCII letters and an equals sign must come back unchanged
        // after the restart below.
        DesktopPlatform.store.putString("notes", "Zeile\nmit Ä = ü")
        DesktopPlatform.store.putString("fakeStore", "free")
        // A restart reads the same file; the launch option still wins over the stored value.
        DesktopPlatform.install("1", true, options)
        assertEquals(File(dir, "settings.properties"), File(DesktopPlatform.dataDir, "settings.properties"))
        assertEquals("2", DesktopPlatform.store.getString("themeMode"))
        assertEquals("Zeile\nmit Ä = ü", DesktopPlatform.store.getString("notes"))
        assertEquals("pro", DesktopPlatform.store.getString("fakeStore"))
        // Opening the file with no launch options shows that "free" reached disk, although reads
        // through the platform see "pro".
        assertEquals("free", PropertiesStore(File(dir, "settings.properties")).getString("fakeStore"))
    }

    @Test
    fun launchOptionsAreIgnoredOutsideDebug() {
        DesktopPlatform.install("1", false, mapOf("dataDir" to dir.path, "fakeStore" to "pro"))
        assertNotEquals(dir, DesktopPlatform.dataDir)
        assertNotEquals("pro", DesktopPlatform.store.getString("fakeStore"))
    }
}
