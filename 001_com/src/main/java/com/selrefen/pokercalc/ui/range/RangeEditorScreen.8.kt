package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.RangeGroup
import com.selrefen.pokercalc.ui.components.LedgerMenu
import com.selrefen.pokercalc.ui.components.exposeTestTags

@Composable
private fun presetsMenuBox(
    presetsOpen: MutableState<Boolean>,
    userRanges: List<UserRange>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String>,
    percent: MutableFloatState,
    onDeleteUserRange: (UserRange) -> Unit,
    openFolders: SnapshotStateMap<String, Boolean>,
    saveDialog: MutableState<Boolean>,
    m: Modifier,
) {
    Box(m, Alignment.TopStart) {
        // The button fills the box, so the whole cell opens the presets menu.
        ToolButton(
            { presetsOpen.value = true },
            Modifier.fillMaxSize().testTag("range-presets"),
        ) {
            Text(
                "≣\n preset",
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }
        // The menu shows only while presetsOpen is true, and dismissing it resets that flag, so
        // the button and the menu share one open state.
        LedgerMenu(
            expanded = presetsOpen.value,
            onDismissRequest = { presetsOpen.value = false },
            modifier = Modifier.exposeTestTags(),
        ) {
            // The content gets the same state holders as the editor, so any change it makes to
            // range, text, percent or the dialog flags shows up in the editor directly.
            PresetsLedgerContent(
                userRanges = userRanges,
                range = range,
                text = text,
                parseError = parseError,
                percent = percent,
                presetsOpen = presetsOpen,
                onDeleteUserRange = onDeleteUserRange,
                openFolders = openFolders,
                saveDialog = saveDialog,
            )
        }
    }
}

/**
 * This is a ColumnScope extension so the items can be placed inside a dropdown menu's column.
 */
@Composable
private fun ColumnScope.groupMenuItems(
    groupsOpen: MutableState<Boolean>,
    range: MutableState<HandRange>,
    text: MutableState<String>,
    parseError: MutableState<String>,
    percent: MutableFloatState,
) {
    // Disabled header item above the group entries
    DropdownMenuItem(
        text = { AllGroupsLabel() },
        onClick = {},
        enabled = false,
    )
    // Each group item closes the menu first, then hands setFromGrid the current range combined
    // with the group's range, so choosing a group builds on the existing selection instead of
    // replacing it.
    RangeGroup.entries.forEach { group ->
        DropdownMenuItem(
            text = { Text(groupName(group)) },
            modifier = Modifier.testTag("group-${group.name}"),
            onClick = {
                groupsOpen.value = false
                setFromGrid(range, text, parseError, percent, range.value + group.range)
            },
        )
    }
}
