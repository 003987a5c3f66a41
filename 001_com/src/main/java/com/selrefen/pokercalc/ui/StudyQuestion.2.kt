package com.selrefen.pokercalc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.study_note
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

/**
 * Shows the study question as a dialog. Skipping and dismissing both go through onDismiss, so
 * callers can't tell them apart. onAnswer fires on each tap with the chosen answer.
 */
@Composable
fun StudyQuestionDialog(
    onAnswer: (StudyQuestion.Answer) -> Unit,
    onDismiss: () -> Unit,
) {
    LedgerDialog(
        onDismiss = onDismiss,
        modifier = Modifier.exposeTestTags().testTag("study-question"),
        title = { StudyQuestion.title() },
        actions = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("study-skip"),
            ) { StudyQuestion.skip() }
        },
    ) {
        Column(
            // Scrollable so every answer row stays reachable with large fonts.
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(FloplineTokens.Space.sm),
        ) {
            // One button per Answer entry, in declaration order. Test tags are built from each
            // answer's id, so ids must stay distinct for the tags to be unique. The 48dp minimum
            // height keeps each button a full touch target.
            StudyQuestion.Answer.entries.forEach { answer ->
                OutlineButton(
                    onClick = { onAnswer(answer) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("study-${answer.id}"),
                ) { Text(stringResource(answer.label)) }
            }
            Text(
                stringResource(Res.string.study_note),
                style = FloplineType.bodySm,
                color = PokerTheme.colors.muted,
            )
        }
    }
}
