package com.selrefen.pokercalc.ui

import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.study_answer_live
import com.selrefen.pokercalc.resources.study_answer_mtt
import com.selrefen.pokercalc.resources.study_answer_nlh_cash
import com.selrefen.pokercalc.resources.study_answer_plo
import com.selrefen.pokercalc.telemetry.Telemetry
import org.jetbrains.compose.resources.StringResource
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
import com.selrefen.pokercalc.resources.study_note
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.resources.study_skip
import com.selrefen.pokercalc.resources.study_title

/** A one-time question about the user's study focus. UI-free logic plus a tiny persisted state
 *  held in the app [KeyValueStore]. Answers feed the `study_focus` telemetry event. */
internal object StudyQuestion {
    /** Total calculations to count before asking. */
    const val AFTER_CALCULATIONS = 20

    /**
     * The id is both the stored ask marker and the telemetry `answer` value, so changing it
     * changes both.
     */
    enum class Answer(val id: String, val label: StringResource) {
        NLH_CASH("nlh_cash", Res.string.study_answer_nlh_cash),
        MTT("mtt", Res.string.study_answer_mtt),
        PLO("plo", Res.string.study_answer_plo),
        LIVE("live", Res.string.study_answer_live),
    }

    /** Asks only while collecting, once, after [AFTER_CALCULATIONS] calculations. */
    fun shouldAsk(calculations: Int, asked: Boolean, collecting: Boolean): Boolean = collecting && !asked && calculations >= AFTER_CALCULATIONS

    /** Whether the prompt shows at launch, from the stored count and ask marker. */
    fun shouldAskAtLaunch(store: KeyValueStore, collecting: Boolean): Boolean = shouldAsk(
        store.getString(COUNT_KEY)?.toIntOrNull() ?: 0,
        store.getString(ASKED_KEY) != null,
        collecting,
    )

    /** Advances the total-calculation count toward the threshold. Stops once asked/skipped so an
     *  invisible counter never grows. */
    fun countCalculation(store: KeyValueStore) {
        // Any stored marker, whether an answer id or "skipped", stops counting.
        if (store.getString(ASKED_KEY) != null) return
        // A missing or non-numeric count reads as 0.
        val count = store.getString(COUNT_KEY)?.toIntOrNull() ?: 0
        // Capped at the threshold: a stored 20 stays 20, so the count never exceeds
        // AFTER_CALCULATIONS.
        if (count < AFTER_CALCULATIONS) store.putString(COUNT_KEY, (count + 1).toString())
    }

    const val DEBUG_KEY = "studyQuestion"

    /** Stores the answer as the ask marker and reports it as a `study_focus` event. */
    fun answer(store: KeyValueStore, answer: Answer) {
        // Any non-null marker counts as asked, so the prompt never shows again whatever the count.
        store.putString(ASKED_KEY, answer.id)
        Telemetry.event("study_focus", "answer" to answer.id)
    }

    /** Marks the question as skipped without recording an answer. */
    fun dismiss(store: KeyValueStore) {
        // Counts as asked, just like an answer, but sends no event.
        store.putString(ASKED_KEY, "skipped")
    }

    /**
     * Stored as text; readers parse it with toIntOrNull.
     */
    const val COUNT_KEY = "calculationsTotal"
    const val ASKED_KEY = "studyAsked"
}

/**
 * Shows the study question as a dialog. Skipping and dismissing both go through onDismiss, so
 * callers can't tell them apart. onAnswer fires on each tap with the chosen answer.
 */
@Composable
internal fun StudyQuestionDialog(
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

/** The dialog's question line. */
@Composable
private fun StudyQuestion.title() = Text(stringResource(Res.string.study_title))

/** The label of the dialog's skip action. */
@Composable
private fun StudyQuestion.skip() = Text(stringResource(Res.string.study_skip))
