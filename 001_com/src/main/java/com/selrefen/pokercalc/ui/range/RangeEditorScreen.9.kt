package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.exposeTestTags

// Groups box: stacks the groups toggle button over the groups menu it opens.
@Composable
private fun RangeEditorGroupsBox(
    groupsOpen: MutableState<Boolean>,
    range: MutableState<SnapshotStateList<out Hand>>,
    text: androidx.compose.runtime.MutableState<TextFieldValue>,
    parseError: androidx.compose.runtime.MutableState<String?>,
    percent: MutableFloatState,
    modifier: Modifier
) {
    Box(modifier) {
        // The button fills the box, so the whole box opens the menu.
        ToolButton(
            onClick = { groupsOpen.value = true },
            modifier = Modifier
                .fillMaxSize()
                .testTag("range-groups")
        ) {
            PokerIcon(Ico.grid)
        }
        // Visibility follows groupsOpen. The button only ever sets it true, so onDismiss is the
        // only path here that closes the menu.
        LedgerMenu(
            expanded = groupsOpen.value,
            onDismiss = { groupsOpen.value = false },
            modifier = Modifier.exposeTestTags()
        ) {
            // The content receives the caller's own state holders, so its changes to range, text,
            // parseError, percent and groupsOpen act on the same state.
            rangeEditorContent(
                groupsOpen = groupsOpen,
                range = range,
                text = text,
                parseError = parseError,
                percent = percent
            )
        }
    }
}
