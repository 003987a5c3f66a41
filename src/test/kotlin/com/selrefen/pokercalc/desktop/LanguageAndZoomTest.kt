/*
 * Tests that language and zoom choices are written to the settings store and applied again on the
 * next start. start() reinstalls the platform on the same temp directory and reloads
 * DesktopLanguage and DesktopZoom, so each call stands for a restart. Picking a language also
 * changes the JVM default locale. restore clears the pick and puts the saved locale back.
 */
package com.selrefen.pokercalc.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.add_player
import com.selrefen.pokercalc.resources.settings_pro_trial
import com.selrefen.pokercalc.ui.theme.PokerTheme
import java.io.File
import java.nio.file.Files
import java.util.Locale
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class LanguageAndZoomTest {
    /**
     * Shared by every start() in one test, so stored choices carry across the simulated restarts.
     */
    private val dir: File = Files.createTempDirectory("pokercalc-prefs").toFile()
    /**
     * Captured when the test object is built, before any pick, so restore can undo the locale
     * change.
     */
    private val locale: Locale = Locale.getDefault()

    /** A start of the program on the same settings file. */
    private fun start() {
        DesktopPlatform.install("1.0.0", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        DesktopLanguage.load()
        DesktopZoom.load()
    }

    @AfterTest
    fun restore() {
        DesktopLanguage.pick(null)
        Locale.setDefault(locale)
    }

    @Test
    fun aPickedLanguageIsStoredAndAppliedOnTheNextStart() = runComposeUiTest {
        start()
        setContent { PokerTheme { LanguagePickerDialog(onDismiss = {}) } }
        onNodeWithTag("language-de").performClick()
        assertEquals("de", DesktopPlatform.store.getString(DesktopLanguage.KEY))
        assertEquals("de", Locale.getDefault().language)

        // Resetting the locale first proves that the next start reapplies German from the store
        // rather than keeping it from before.
        Locale.setDefault(locale)
        start()
        assertEquals("de", DesktopLanguage.current.value)
        assertEquals("de", Locale.getDefault().language)
        // An unknown stored tag follows the system.
        DesktopPlatform.store.putString(DesktopLanguage.KEY, "xx")
        start()
        assertNull(DesktopLanguage.current.value)
    }

    @Test
    fun aPickedLanguageShowsItsStringsAndPlurals() = runComposeUiTest {
        start()
        // Keyed on the language as DesktopApp is, so the texts are read again after a pick.
        setContent {
            val language by DesktopLanguage.current.collectAsState()
            key(language) {
                Text(stringResource(Res.string.add_player))
                // The count 2 selects the plural form and is also filled into the text as the
                // number of days.
                Text(pluralStringResource(Res.plurals.settings_pro_trial, 2, 2))
            }
        }
        fun shows(vararg texts: String) {
            waitForIdle()
            texts.forEach { onNodeWithText(it).assertExists() }
        }
        DesktopLanguage.pick("de")
        shows("Spieler hinzufügen", "Pro-Test · noch 2 Tage")
        DesktopLanguage.pick("pt-BR")
        shows("Adicionar jogador", "Teste Pro · restam 2 dias")
        DesktopLanguage.pick("en")
        shows("Add player", "Pro trial · 2 days left")
    }

    @Test
    fun zoomStepsAreStoredAndAppliedOnTheNextStart() {
        start()
        DesktopZoom.reset()
        DesktopZoom.zoomIn()
        DesktopZoom.zoomIn()
        // Zoom is stored as the percent in text; two steps up from the reset value reach 125.
        assertEquals("125", DesktopPlatform.store.getString(DesktopZoom.KEY))
        start()
        assertEquals(125, DesktopZoom.percent.value)
        repeat(10) { DesktopZoom.zoomOut() }
        // Ten steps down stop at 80 instead of going lower.
        assertEquals(80, DesktopZoom.percent.value)
        // A value that is not a step falls back to 100.
        DesktopPlatform.store.putString(DesktopZoom.KEY, "130")
        start()
        assertEquals(100, DesktopZoom.percent.value)
        // The window applies the zoom, cut back where the large layout would not fit.
        assertEquals(1.25f, fitLargeScale(125, 1600f))
        // At width 1000 the 1.25 zoom is cut to 1000/1201, about 0.83; at width 1600 the full 1.25
        // is kept.
        assertEquals(1000f / 1201f, fitLargeScale(125, 1000f))
        // A very narrow window gets MIN_FIT_SCALE as the floor.
        assertEquals(MIN_FIT_SCALE, fitLargeScale(125, 400f))
    }
}
