/*
 * Composes text from the generated Compose resources in a headless UI test and checks that
 * strings, plurals and fonts resolve to the expected English text and usable font data.
 */
package com.selrefen.pokercalc.resources

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ResourcesTest {
    @Test
    fun stringsAndPluralsReadFromTheGeneratedCvr() = runComposeUiTest {
        setContent {
            // The argument 3 is formatted into the string.
            Text(stringResource(Res.string.player_n, 3))
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, so 1 takes the singular and 9 the plural.
            Text(pluralStringResource(Res.plurals.outs, 1, 1))
            Text(pluralStringResource(Res.plurals.outs, 9, 9))
            Text(stringResource(Res.string.app_name))
        }
        onNodeWithText("Player 3").assertExists()
        onNodeWithText("1 out").assertExists()
        onNodeWithText("9 outs").assertExists()
        onNodeWithText("PokerCalc").assertExists()
    }

    @Test
    fun fontsLoad() = runComposeUiTest {
        var family: FontFamily? = null
        setContent {
            family = FontFamily(Font(Res.font.inter_regular), Font(Res.font.jetbrains_mono_bold))
            Text("Aa", fontFamily = family)
        }
        // Waits until composition has run, so family has been assigned inside setContent.
        waitForIdle()
        assertTrue(family != null)
        // Reads the raw font file by path; more than 10,000 bytes shows a real file came back.
        assertTrue(runBlocking { Res.readBytes("font/inter_semibold.otf") }.size > 10_000)
    }
}
