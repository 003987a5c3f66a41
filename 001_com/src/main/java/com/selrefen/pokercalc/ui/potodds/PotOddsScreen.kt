/*
 * Renders the pot-odds calculator as a scrolling column of four ledger sections, all read from one
 * PotOddsUiState and all sending edits back through PotOddsViewModel setters. Text fields pass raw
 * strings to the view model, and the derived numbers (ratio, required equity, call EV, hit chance,
 * bluff break-even) come back on the next state and are only formatted here. A derived value that
 * is null shows as a dash, so a half-filled form never shows a misleading number. The private
 * helpers split the work: OddsScale draws required equity against your equity, Stepper changes
 * outs, NumberField handles decimal input and Metric shows each label and value row.
 */
package com.selrefen.pokercalc.ui.potodds

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.a11y_outs_fewer
import com.selrefen.pokercalc.resources.a11y_outs_more
import com.selrefen.pokercalc.resources.bluff_break_even
import com.selrefen.pokercalc.resources.bluff_title
import com.selrefen.pokercalc.resources.call_ev
import com.selrefen.pokercalc.resources.hit_chance
import com.selrefen.pokercalc.resources.odds_scale_need
import com.selrefen.pokercalc.resources.odds_scale_you
import com.selrefen.pokercalc.resources.outs
import com.selrefen.pokercalc.resources.outs_title
import com.selrefen.pokercalc.resources.pot_label
import com.selrefen.pokercalc.resources.pot_odds_ratio
import com.selrefen.pokercalc.resources.required_equity
import com.selrefen.pokercalc.resources.rule_of_two_four
import com.selrefen.pokercalc.resources.street_flop
import com.selrefen.pokercalc.resources.street_turn
import com.selrefen.pokercalc.resources.tab_pot_odds
import com.selrefen.pokercalc.resources.to_call_label
import com.selrefen.pokercalc.resources.use_player_one_equity
import com.selrefen.pokercalc.resources.verdict_call
import com.selrefen.pokercalc.resources.verdict_fold
import com.selrefen.pokercalc.resources.your_equity
import com.selrefen.pokercalc.ui.components.Hairline
import com.selrefen.pokercalc.ui.components.LedgerField
import com.selrefen.pokercalc.ui.components.LedgerSection
import com.selrefen.pokercalc.ui.components.LineIcon
import com.selrefen.pokercalc.ui.components.LineIconView
import com.selrefen.pokercalc.ui.components.OutlineButton
import com.selrefen.pokercalc.ui.components.SegmentedControl
import com.selrefen.pokercalc.ui.components.Sizes
import com.selrefen.pokercalc.ui.components.controlShape
import com.selrefen.pokercalc.ui.components.doneKeyboardOptions
import com.selrefen.pokercalc.ui.components.focusRing
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.components.formatPercent
import com.selrefen.pokercalc.ui.components.formatRatio
import com.selrefen.pokercalc.ui.components.highlighter
import com.selrefen.pokercalc.ui.components.keyboardField
import com.selrefen.pokercalc.ui.components.rememberDoneKeyboardActions
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineType
import com.selrefen.pokercalc.ui.theme.PokerTheme

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The pot-odds screen: pot and to-call with the required equity, the call EV
 * with a verdict, outs with the hit chance, and the bluff break-even, each in
 * its own [LedgerSection].
 */
@Composable
fun PotOddsScreen(
    state: PotOddsUiState,
    vm: PotOddsViewModel,
    playerOneEquity: Double?,
    contentPadding: PaddingValues,
) {
    // Spacing tokens are read once and shared by every section below.
    val space = FloplineTokens.Space
    // Content padding is applied here; its bottom part is consumed so that
    // imePadding doesn't add it a second time.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    top = contentPadding.calculateTopPadding(),
                    bottom = contentPadding.calculateBottomPadding(),
                ).consumeWindowInsets(PaddingValues(bottom = contentPadding.calculateBottomPadding()))
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = space.gutterPhone, vertical = space.sm),
    ) {
        // Pot odds: the two inputs, the ratio you get on the call, and the equity
        // you need to break even — the number the next section is judged against.
        LedgerSection(stringResource(Res.string.tab_pot_odds)) {
            // Both fields get weight 1f, so they split the row width equally. Bottom alignment
            // lines up their input boxes even if their labels wrap to different heights.
            Row(
                horizontalArrangement = Arrangement.spacedBy(space.lg),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The raw text goes to setPot unparsed; parsing and validation of the string are
                // left to the view model.
                NumberField(
                    value = state.pot,
                    onChange = vm::setPot,
                    label = stringResource(Res.string.pot_label),
                    modifier = Modifier.weight(1f),
                    tag = "pot-input",
                )
                NumberField(
                    value = state.toCall,
                    onChange = vm::setToCall,
                    label = stringResource(Res.string.to_call_label),
                    modifier = Modifier.weight(1f),
                    tag = "call-input",
                )
            }
            Spacer(Modifier.height(space.sm))
            // oddsRatio is nullable, and Metric turns null into a dash, for example while pot or
            // to-call is empty.
            Metric(
                stringResource(Res.string.pot_odds_ratio),
                state.oddsRatio?.formatRatio(),
            )
            // This is the section's answer. It gets the accent highlight, but Metric applies it
            // only when the value is non-null.
            Metric(
                stringResource(Res.string.required_equity),
                state.requiredEquity?.formatPercent(),
                emphasize = true,
                answer = true,
            )
        }

        // Call EV: your equity against the required equity, and the EV of
        // calling with a call/fold verdict.
        LedgerSection(stringResource(Res.string.call_ev)) {
            // The typed equity is kept as text in state.equity, while the scale below reads the
            // separate state.equityFraction.
            NumberField(
                value = state.equity,
                onChange = vm::setEquity,
                label = stringResource(Res.string.your_equity),
                modifier = Modifier.fillMaxWidth(),
                tag = "equity-input",
            )
            // The button can only push a value that exists. The null check in onClick matches the
            // enabled flag, so a tap with unknown equity does nothing.
            Spacer(Modifier.height(space.sm))
            // Fills the equity from player one's hand equity; disabled while
            // that equity is unknown.
            OutlineButton(
                onClick = { playerOneEquity?.let(vm::setEquityFraction) },
                modifier = Modifier.testTag("use-player-one"),
                enabled = playerOneEquity != null,
            ) {
                // A player-color chip.
                Box(
                    modifier =
                        Modifier
                            .size(10.dp)
                            .background(PokerTheme.colors.player(0)),
                )
                Spacer(Modifier.width(space.sm))
                // The label shows player one's equity, or a dash while it is null; the button is
                // disabled in that case anyway.
                Text(
                    stringResource(
                        Res.string.use_player_one_equity,
                        playerOneEquity?.formatPercent() ?: "—",
                    ),
                    style = FloplineType.labelLg,
                )
            }
            Spacer(Modifier.height(space.md))
            // Both values are treated as fractions of one; OddsScale clamps each into 0 to 1
            // before drawing.
            OddsScale(required = state.requiredEquity, yours = state.equityFraction)
            // The EV is captured once so the figure, the verdict choice and the verdict's
            // visibility all agree within one composition.
            val ev = state.callEv
            Spacer(Modifier.height(space.sm))
            // Only a strictly positive EV gets a leading plus. For example, 3.0 shows as a plus
            // followed by formatFixed(2) of 3.0, while zero gets no prefix.
            Metric(
                stringResource(Res.string.call_ev),
                ev?.let { (if (it > 0) "+" else "") + it.formatFixed(2) },
            )
            // Zero EV counts as a call, break-even included. A null EV is also treated as zero
            // here, but the verdict row is invisible in that case.
            val call = (ev ?: 0.0) >= 0
            val tone =
                if (call) {
                    PokerTheme.colors.positive
                } else {
                    PokerTheme.colors.negative
                }
            // Holds its height until an EV exists; hidden from accessibility meanwhile.
            Row(
                modifier =
                    Modifier
                        .padding(top = space.sm)
                        .alpha(if (ev != null) 1f else 0f)
                        .then(if (ev != null) Modifier.testTag("verdict") else Modifier.clearAndSetSemantics {}),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the text below share the same call flag and tone, so they can never
                // disagree.
                LineIconView(
                    if (call) LineIcon.CHECK else LineIcon.CLOSE,
                    tone = tone,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(space.sm))
                Text(
                    stringResource(if (call) Res.string.verdict_call else Res.string.verdict_fold),
                    color = tone,
                    style = FloplineType.titleMd,
                )
            }
        }

        // Outs section: the out count, the street, and the resulting hit chance next to the
        // rule-of-two-and-four estimate.
        LedgerSection(stringResource(Res.string.outs_title)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The screen does no range check of its own; it hands setOuts whatever state.outs
                // minus one gives.
                Stepper(
                    label = stringResource(Res.string.a11y_outs_fewer),
                    onClick = { vm.setOuts(state.outs - 1) },
                    content = { Text("−") },
                )
                // The plural form is picked from the count, and the count is also the format
                // argument. The minimum width of 96dp keeps the steppers from shifting as the text
                // length changes.
                Text(
                    pluralStringResource(Res.plurals.outs, state.outs, state.outs),
                    modifier = Modifier.widthIn(min = 96.dp).padding(horizontal = space.sm),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = FloplineType.titleMd,
                )
                Stepper(
                    label = stringResource(Res.string.a11y_outs_more),
                    onClick = { vm.setOuts(state.outs + 1) },
                    content = { Text("+") },
                )
            }
            Spacer(Modifier.height(space.sm))
            // Street maps to cards to come: two cards selects index 0 (flop), and any other value
            // selects index 1 (turn). Selecting index 0 sends 2 back, and index 1 sends 1.
            SegmentedControl(
                options =
                    listOf(
                        stringResource(Res.string.street_flop),
                        stringResource(Res.string.street_turn),
                    ),
                selectedIndex = if (state.cardsToCome == 2) 0 else 1,
                onSelect = { vm.setCardsToCome(if (it == 0) 2 else 1) },
                modifier = Modifier.fillMaxWidth(),
                tags = listOf("street-flop", "street-turn"),
            )
            // Unlike the other metrics, hitProbability is not nullable here, so this row always
            // shows a number. The rule-of-thumb figure below is rounded to whole percent.
            Metric(stringResource(Res.string.hit_chance), state.hitProbability.formatPercent(), emphasize = true)
            Metric(stringResource(Res.string.rule_of_two_four), state.ruleOfThumb.formatPercent(0))
        }

        // Bluff section: a single nullable break-even figure, shown as a dash when null.
        LedgerSection(stringResource(Res.string.bluff_title)) {
            Metric(
                stringResource(Res.string.bluff_break_even),
                state.bluffBreakEven?.formatPercent(),
            )
        }
    }
}

/**
 * A scale of the required equity against yours: a hairline track, an ink fill
 * up to your equity and a tick at the required equity, with both numbers
 * beneath.
 */
@Composable
private fun OddsScale(
    required: Double?,
    yours: Double?,
) {
    val colors = PokerTheme.colors
    val space = FloplineTokens.Space
    val barHeight = 8.dp
    val tickWidth = 2.dp
    // Clamping keeps the tick and fill inside the track; a required equity of 1.3 draws at the
    // right end, exactly like 1.0.
    val need = required?.toFloat()?.coerceIn(0f, 1f)
    // A null equity skips the fill entirely, leaving only the hairline track.
    val you = yours?.toFloat()?.coerceIn(0f, 1f)
    // The test tag lets UI tests find the whole scale as one node.
    Column(Modifier.fillMaxWidth().testTag("odds-scale")) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .drawBehind {
                        // This centres the 8dp bar in the 20dp box: (20 − 8) / 2 puts its top 6dp
                        // down.
                        val top = (size.height - barHeight.toPx()) / 2
                        drawRect(colors.hairline, Offset(0f, top), Size(size.width, barHeight.toPx()))
                        you?.let {
                            // The fill width is proportional. On a 300px track, an equity of 0.4
                            // fills 120px from the left.
                            drawRect(colors.ink, Offset(0f, top), Size(size.width * it, barHeight.toPx()))
                        }
                        need?.let {
                            // The tick is centred on its position, then clamped so it stays fully
                            // inside the box. A need of 0 gives minus half a tick, clamped to 0; a
                            // need of 1 gives width minus half a tick, clamped to width minus
                            // tickWidth.
                            val x = (size.width * it - tickWidth.toPx() / 2).coerceIn(0f, size.width - tickWidth.toPx())
                            // A paper underlay keeps the tick legible where it
                            // crosses the fill.
                            drawRect(
                                colors.paper,
                                Offset(x - tickWidth.toPx(), 0f),
                                Size(tickWidth.toPx() * 3, size.height),
                            )
                            // The tick is drawn last and spans the full 20dp height, so it stands
                            // above and below the 8dp bar.
                            drawRect(colors.ink, Offset(x, 0f), Size(tickWidth.toPx(), size.height))
                        }
                    },
        )
        Spacer(Modifier.height(space.xs))
        // The two numbers, flow-wrapped so they move to a second row when
        // there is no room for both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(space.lg),
            verticalArrangement = Arrangement.spacedBy(space.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This legend swatch repeats the tick's shape (2dp wide by 12dp tall), tying the
                // need label to the tick.
                Box(modifier = Modifier.size(width = tickWidth, height = 12.dp).background(colors.ink))
                Spacer(Modifier.width(space.sm))
                // formatPercent(0) rounds to whole percent for the legend; null shows a dash.
                Text(
                    stringResource(Res.string.odds_scale_need, required?.formatPercent(0) ?: "—"),
                    color = colors.muted,
                    style = FloplineType.monoMd,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A filled square stands for the ink fill that marks your equity.
                Box(modifier = Modifier.size(10.dp).background(colors.ink))
                Spacer(Modifier.width(space.sm))
                Text(
                    stringResource(Res.string.odds_scale_you, yours?.formatPercent(0) ?: "—"),
                    color = colors.muted,
                    style = FloplineType.monoMd,
                )
            }
        }
    }
}

/**
 * A tonal stepper button. [label] is its content description; the semantics
 * of the content itself are cleared.
 */
@Composable
private fun Stepper(
    label: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The focus ring comes before the clip, so the clip doesn't cut
    // anything it draws. The background and clickable come after the clip, so both the tonal fill
    // and the press feedback take controlShape. The box is Sizes.target square.
    Box(
        modifier =
            Modifier
                .size(Sizes.target)
                .focusRing(FloplineTokens.Radius.control)
                .clip(controlShape)
                .background(PokerTheme.colors.tonal)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Clearing the glyph's semantics means a screen reader announces only the label, not the
        // bare minus or plus sign.
        Box(Modifier.clearAndSetSemantics {}) { content() }
    }
}

/** A labelled, keyboard-ready decimal field carrying a test tag. */
@Composable
private fun NumberField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    tag: String,
) {
    // Decimal keyboard with a Done action. The test tag goes on the inner field modifier, so tests
    // reach the editable text rather than the labelled wrapper.
    LedgerField(
        value = value,
        onValueChange = onChange,
        label = label,
        modifier = modifier,
        keyboardOptions = doneKeyboardOptions(KeyboardType.Decimal),
        keyboardActions = rememberDoneKeyboardActions(),
        fieldModifier = Modifier.keyboardField().testTag(tag),
    )
}

/**
 * One ledger row: a muted label on the left, the value on the right, and a
 * hairline beneath.
 *
 * [emphasize] uses the larger figure style; [answer] highlights the value in
 * the accent color.
 */
@Composable
private fun Metric(
    label: String,
    value: String?,
    emphasize: Boolean = false,
    answer: Boolean = false,
) {
    val colors = PokerTheme.colors
    // The minimum height of Sizes.target keeps every row the same height, whether its figure style
    // is small or large.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = Sizes.target)
                .padding(vertical = FloplineTokens.Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label take the leftover width, which pushes the value to the right
        // edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = FloplineType.bodyMd,
        )
        // The highlight and the onAccent text color turn on together, and only for an answer with
        // a real value. A dash is never highlighted and stays in ink.
        Text(
            value ?: "—",
            modifier = Modifier.highlighter(enabled = answer && value != null, color = colors.accent),
            color = if (answer && value != null) colors.onAccent else colors.ink,
            style = if (emphasize) FloplineType.figureLg else FloplineType.figureSm,
        )
    }
    // The hairline is emitted after the row as a separate child, into whatever layout calls
    // Metric, rather than inside the row.
    Hairline()
}
