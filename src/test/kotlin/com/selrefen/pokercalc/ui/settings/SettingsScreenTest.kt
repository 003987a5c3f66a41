/*
 * Checks the settings screen and its legal pages with Compose UI tests. The `settings` helper sets
 * up the screen for each screen test: it renders the screen in a light PokerTheme from the view
 * model's state, and it lets a test supply its own email sender through LocalSendEmail. Most tests
 * then find nodes by test tag, click or measure them, and check the stored choice, the layout
 * bounds or the captured email draft. The last test calls parseLegal directly, with no UI.
 */
package com.selrefen.pokercalc.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.desktop.DesktopPlatform
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.ThemeMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    /**
     * Renders SettingsScreen with theme mode SYSTEM and no-op callbacks. A null sendEmail is still
     * provided to LocalSendEmail, so the screen always reads whatever the test passed.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.settings(
        vm: EquityViewModel,
        sendEmail: ((EmailDraft, () -> Unit) -> Unit)? = null,
    ) = setContent {
        // Collecting the flow makes the screen recompose after the view model changes its state.
        val state by vm.state.collectAsState()
        CompositionLocalProvider(LocalSendEmail provides sendEmail) {
            PokerTheme(darkTheme = false) {
                SettingsScreen(state, vm, ThemeMode.SYSTEM, {}, false, {}, PaddingValues())
            }
        }
    }

    @Test
    fun theOddsFormatPickedInSettingsIsStoredAndReadBack() = runComposeUiTest {
        val store = InMemoryStore()
        settings(EquityViewModel(store))
        onNodeWithTag("odds-ratio").performClick()
        // Lets the click finish its work before the store is read.
        waitForIdle()
        // A fresh view model on the same store shows the choice was saved to the store, not only
        // held in the first model's state.
        assertTrue(EquityViewModel(store).state.value.showOdds)
    }

    @Test
    fun theProStatusSitsAtTheEndOfItsRowBesideTheChevron() = runComposeUiTest {
        settings(EquityViewModel(InMemoryStore()))
        val row = onNodeWithTag("settings-pro").getBoundsInRoot()
        // The status is searched for in the unmerged tree, so it is found as its own node and not
        // folded into its row.
        val status = onNodeWithTag("settings-pro-status", useUnmergedTree = true).getBoundsInRoot()
        // Only the spacer and the 14 dp chevron stand between the status and the row's end.
        assertTrue(row.right - status.right < 30.dp)
    }

    @Test
    fun aLegalPageShowsTheBundledText() = runComposeUiTest {
        setContent {
            PokerTheme(darkTheme = false) { LegalScreen(LegalDoc.PRIVACY, onClose = {}, contentPadding = PaddingValues()) }
        }
        // Polls for up to 5 s, since the text may not be shown on the first frame.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithTextCount("The calculator runs on your computer") > 0
        }
    }

    @Test
    fun supportDraftsAMailAndSaysSoWhenTheAddressWasCopiedInstead() = runComposeUiTest {
        val drafts = mutableListOf<EmailDraft>()
        // As when no mail client opens: the platform sender copies the address and says so.
        settings(EquityViewModel(InMemoryStore())) { draft, onCopied -> drafts += draft; onCopied() }
        onNodeWithTag("settings-support").performScrollTo().performClick()
        onNodeWithTag("support-copied", useUnmergedTree = true).assertExists()
        // single() fails if the click sent no draft or sent more than one.
        val draft = drafts.single()
        assertEquals("support@app.example" to "PokerCalc support", draft.to to draft.subject)
        assertTrue(DesktopPlatform.version in draft.body)
    }

    @Test
    fun legalMarkdownBecomesTitleHeadingsBulletsAndJoinedParagraphs() {
        // Blank lines split blocks and the two plain lines join with a space. "## Use" and the
        // bullet need no blank line between them, and "#not a title" has no space after the mark,
        // so it stays a paragraph.
        val text = "# Terms\n\nline one\nline two\n\n## Use\n- a point\n#not a title\n"
        assertEquals(
            listOf(
                LegalBlock.Title("Terms"),
                LegalBlock.Paragraph("line one line two"),
                LegalBlock.Heading("Use"),
                LegalBlock.Bullet("a point"),
                LegalBlock.Paragraph("#not a title"),
            ),
            parseLegal(text, markdown = true),
        )
        // With markdown off, the whole input comes back as one paragraph, newlines and marks
        // included.
        assertEquals(listOf(LegalBlock.Paragraph(text)), parseLegal(text, markdown = false))
    }
}

/**
 * Counts the nodes whose text contains [text] anywhere; returns 0 when none match.
 */
@OptIn(ExperimentalTestApi::class)
private fun androidx.compose.ui.test.ComposeUiTest.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size
