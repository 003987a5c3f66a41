/*
 * Covers the two launch prompts, What's New and the study question, through their pure deciders
 * and through their dialogs. Clicks in a dialog write to an InMemoryStore, and the test then asks
 * the decider again with what was stored, just as the app would at the next launch.
 */
package com.selrefen.pokercalc.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LaunchPromptsTest {
    @Test
    fun whatsNewShowsOncePerMinorVersion() = runComposeUiTest {
        val store = InMemoryStore()
        // Only the major and minor parts are kept, so 1.3.0 maps to the key 1.3.
        val version = WhatsNew.toShow("1.3.0", store.getString(WhatsNew.SEEN_KEY), introSeen = true)
        assertEquals("1.3", version)
        // As the app wires it: dismissing records the version as seen.
        setContent {
            PokerTheme(darkTheme = false) { WhatsNewDialog(version!!) { store.putString(WhatsNew.SEEN_KEY, version) } }
        }
        onNodeWithText("New board breakdown", substring = true).assertExists()
        onNodeWithTag("whats-new-ok").performClick()
        // 1.3.2 shares the minor version 1.3 that was just recorded, so nothing is shown.
        assertNull(WhatsNew.toShow("1.3.2", store.getString(WhatsNew.SEEN_KEY), introSeen = true))
    }

    @Test
    fun whatsNewSkipsFreshInstallsAndReleasesWithoutANote() {
        // No version seen and the intro unseen marks a fresh install.
        assertNull(WhatsNew.toShow("1.3.0", lastSeen = null, introSeen = false))
        assertNull(WhatsNew.toShow("1.4.0", lastSeen = "1.3", introSeen = true))
        // A version string with a leading v also yields null.
        assertNull(WhatsNew.toShow("v1.3", lastSeen = "1.2", introSeen = true))
    }

    @Test
    fun theStudyQuestionComesAfterTwentyCalculationsWhileCollectingAndOnlyOnce() = runComposeUiTest {
        val store = InMemoryStore()
        // Stops one count short of the threshold.
        repeat(StudyQuestion.AFTER_CALCULATIONS - 1) { StudyQuestion.countCalculation(store) }
        assertFalse(StudyQuestion.shouldAskAtLaunch(store, collecting = true))
        StudyQuestion.countCalculation(store)
        // The desktop collects nothing, so there it is never asked.
        assertFalse(StudyQuestion.shouldAskAtLaunch(store, collecting = false))
        // Only the count reaching AFTER_CALCULATIONS together with collecting = true makes it ask.
        assertTrue(StudyQuestion.shouldAskAtLaunch(store, collecting = true))
        setContent {
            PokerTheme(darkTheme = false) {
                StudyQuestionDialog(onAnswer = { StudyQuestion.answer(store, it) }, onDismiss = { StudyQuestion.dismiss(store) })
            }
        }
        onNodeWithTag("study-mtt").performClick()
        // The answer itself is stored under ASKED_KEY, and its presence stops any further asking.
        assertEquals("mtt", store.getString(StudyQuestion.ASKED_KEY))
        assertFalse(StudyQuestion.shouldAskAtLaunch(store, collecting = true))
    }
}
