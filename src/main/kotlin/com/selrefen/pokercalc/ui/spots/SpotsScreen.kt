/*
 * Renders the saved and recent spot lists and passes each user action back to the caller through
 * callbacks. SpotsScreen lays out a back bar and one LazyColumn: an optional save button, the
 * saved section and the recents section. Each section is a header, a hint when the list is empty,
 * and one SpotRow per spot. Rows call onLoad or onDelete with their spot, and both the back button
 * and system back call onClose. The screen keeps no state of its own, so every change must arrive
 * as new lists from the caller.
 */
package com.selrefen.pokercalc.ui.spots

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.selrefen.pokercalc.data.SavedSpot
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.back
import com.selrefen.pokercalc.resources.spots_empty_recents
import com.selrefen.pokercalc.resources.spots_empty_saved
import com.selrefen.pokercalc.resources.spots_save_current
import com.selrefen.pokercalc.resources.spots_section_recents
import com.selrefen.pokercalc.resources.spots_section_saved
import com.selrefen.pokercalc.resources.spots_title
import com.selrefen.pokercalc.ui.components.InkButton
import com.selrefen.pokercalc.ui.components.IconAction
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import org.jetbrains.compose.resources.stringResource

/**
 * Saved spots & recents: a top bar with a back action and the title, then
 * one list holding a "saved" section and a "recents" section. Back
 * navigation closes the screen.
 */
@Composable
fun SpotsScreen(
    saved: List<SavedSpot>,
    recent: List<SavedSpot>,
    onLoad: (SavedSpot) -> Unit,
    onDelete: (SavedSpot) -> Unit,
    onClose: () -> Unit,
    contentPadding: PaddingValues,
    /**
     * Saves the current hand as a spot; when non-null a save button heads
     * the list.
     */
    onSaveCurrent: (() -> Unit)? = null,
) {
    // System back gestures finish here and call the same onClose as the top-bar button, so both
    // exits behave alike.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        onBackCompleted = onClose,
    )

    // Only the top and bottom of contentPadding are applied here; horizontal spacing comes from
    // the LazyColumn's own gutter padding below.
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                top = contentPadding.calculateTopPadding(),
                bottom = contentPadding.calculateBottomPadding(),
            ),
    ) {
        // Top bar: the back action + the screen's title.
        Row(
            Modifier.padding(horizontal = FloplineTokens.Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The localized back string is the button's accessible label, and the test tag lets UI
            // tests find and tap it.
            IconAction(
                stringResource(Res.string.back),
                onClick = onClose,
                modifier = Modifier.testTag("spots-close"),
            ) {
                // The back icon is drawn at 18dp in the onSurface colour inside the icon action.
                LineIconView(LineIcon.BACK, MaterialTheme.colorScheme.onSurface, Modifier.size(18.dp))
            }
            Text(stringResource(Res.string.spots_title), style = FloplineType.titleLg)
        }
        // Both lists live in one LazyColumn; each section is a header,
        // an optional empty-state hint, then its rows.
        LazyColumn(
            contentPadding = PaddingValues(
                horizontal = FloplineTokens.Space.gutterPhone,
                vertical = FloplineTokens.Space.sm,
            ),
        ) {
            // The save button is a list item rather than a fixed header, so it scrolls away with
            // the content.
            if (onSaveCurrent != null) {
                item {
                    InkButton(
                        onClick = onSaveCurrent,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = FloplineTokens.Space.lg)
                            .testTag("spot-save-current"),
                    ) {
                        Text(stringResource(Res.string.spots_save_current))
                    }
                }
            }
            // The header is always emitted, even for an empty list, so the empty-state hint sits
            // under its section title.
            item { /* section header */
                SectionTitle(stringResource(Res.string.spots_section_saved))
            }
            if (saved.isEmpty()) {
                item { /* empty state */
                    Hint(stringResource(Res.string.spots_empty_saved))
                }
            }
            // The "s" and "r" prefixes keep saved and recent keys apart when the same snapshot
            // appears in both lists, because LazyColumn needs distinct keys. Adding the name also
            // separates saved spots that share a snapshot, so snapshot X with names A and B gives
            // keys "sXA" and "sXB".
            items(saved, key = { "s" + it.snapshot + it.name }) { spot ->
                SpotRow(
                    spot = spot,
                    title = spot.name,
                    onLoad = onLoad,
                    onDelete = onDelete,
                )
            }
            item { /* section header */
                SectionTitle(stringResource(Res.string.spots_section_recents))
            }
            if (recent.isEmpty()) {
                item { /* empty state */
                    Hint(stringResource(Res.string.spots_empty_recents))
                }
            }
            // Recents pass an empty title, so SpotRow skips the title line and shows the state
            // summary as the row's main text.
            items(recent, key = { "r" + it.snapshot }) { spot ->
                SpotRow(
                    spot = spot,
                    title = "",
                    onLoad = onLoad,
                    onDelete = onDelete,
                )
            }
        }
    }
}

/** Section header drawn as a ledger section. */
@Composable
internal fun SectionTitle(text: String) {
    // The content lambda is empty, so only the section's header text is drawn.
    LedgerSection(text) {}
}

/** Dimmed inline note for an empty section. */
@Composable
internal fun Hint(text: String) {
    Text(
        text = text,
        style = FloplineType.bodySm,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = FloplineTokens.Space.md),
    )
}

/**
 * One spot row: tapping anywhere loads the spot. Shows the title when it
 * isn't blank and the state summary when it differs from the title (in the
 * primary colour when there is no title), a trailing delete button, and a
 * hairline below.
 */
@Composable
private fun SpotRow(
    spot: SavedSpot,
    title: String,
    onLoad: (SavedSpot) -> Unit,
    onDelete: (SavedSpot) -> Unit,
) {
    // A spot with no state gets an empty summary. For a recent spot, whose title is also empty,
    // the row then shows no text, only the delete button.
    val detail = spot.state?.let(SavedSpots::summary) ?: ""
    // The whole column, hairline included, is the load target, while the delete IconButton handles
    // taps on itself.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onLoad(spot) },
    ) {
        // heightIn keeps each row at least rowTouch tall, whatever the text height.
        Row(
            Modifier
                .heightIn(min = FloplineTokens.Space.rowTouch)
                .padding(vertical = FloplineTokens.Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the leftover width and pushes the delete button
            // to the end of the row.
            Column(Modifier.weight(1f)) {

                if (title.isNotBlank()) {
                    Text(
                        title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FloplineType.titleMd,
                    )
                }
                // When the title equals the summary, the text is shown only once. A spot named
                // "AKs vs QQ" whose summary is also "AKs vs QQ" shows just the title line.
                if (title != detail) {
                    // The summary uses onSurface when it is the row's only text (no title) and the
                    // dimmer onSurfaceVariant when it sits under a title. It can wrap to two lines
                    // before being cut off.
                    Text(
                        detail,
                        style = FloplineType.monoMd,
                        color = if (title.isBlank()) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // Delete passes the row's own spot object, so the caller decides which list to remove
            // it from.
            IconButton(onClick = { onDelete(spot) }) {
                LineIconView(LineIcon.CLOSE, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(14.dp))
            }
        }
        // The divider is inside the clickable column, so it is part of the row's tap area.
        Hairline()
    }
}
