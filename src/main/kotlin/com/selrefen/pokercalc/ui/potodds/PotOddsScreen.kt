/*
 * Renders the pot odds tab as one scrolling column of four ledger sections: pot odds, call EV,
 * outs and bluff break-even. Every readout comes from the passed PotOddsUiState, and every edit
 * goes straight to a PotOddsViewModel setter, so the screen keeps no state of its own beyond the
 * scroll position. Text inputs pass through as strings, outs and street pass as ints, and the
 * derived values come back nullable; Metric shows a dash for null. OddsScale, Stepper, NumberField
 * and Metric are private helpers used only by this screen.
 */
package com.selrefen.pokercalc.ui.potodds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.resources.*
import com.selrefen.pokercalc.ui.components.*
import com.selrefen.pokercalc.ui.theme.*
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Pot odds screen: pot odds, call EV, outs and bluff break-even sections.
 */
@Composable
internal fun PotOddsScreen(
    state: PotOddsUiState,
    vm: PotOddsViewModel,
    playerOneEquity: Double?,
    contentPadding: PaddingValues,
) {
    val space = FloplineTokens.Space
    // Modifier order matters here. The top and bottom scaffold padding are applied first. The
    // bottom part is then marked consumed, so imePadding only adds the keyboard height beyond it
    // rather than stacking both. The scroll wraps the result, and the horizontal gutter sits
    // inside the scrolling content.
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
                .padding(horizontal = FloplineTokens.Space.gutterPhone, vertical = space.sm),
    ) {
        LedgerSection(label = stringResource(Res.string.tab_pot_odds)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(space.lg),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Each keystroke is forwarded unchanged to vm.setPot, and the field shows
                // state.pot as stored. Both fields take weight(1f), so they split the row evenly.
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
            // A null ratio, such as before both inputs are valid, shows the dash from Metric.
            Metric(
                label = stringResource(Res.string.pot_odds_ratio),
                value = state.oddsRatio?.let(::formatRatio),
            )
            // This is the only Metric marked as the answer, so it alone gets the accent
            // highlighter once a value exists.
            Metric(
                label = stringResource(Res.string.required_equity),
                value = state.requiredEquity?.let(::formatPercent),
                emphasize = true,
                answer = true,
            )
        }

        LedgerSection(label = stringResource(Res.string.call_ev)) {
            NumberField(
                value = state.equity,
                onChange = vm::setEquity,
                label = stringResource(Res.string.your_equity),
                modifier = Modifier.fillMaxWidth(),
                tag = "equity-input",
            )
            // The shortcut button appears only when a player one equity is known. Clicking it
            // passes the raw fraction to setEquityFraction, while the label shows it as a percent
            // next to a swatch in the player(0) colour.
            if (playerOneEquity != null) {
                Spacer(Modifier.height(space.sm))
                OutlineButton(
                    onClick = { vm.setEquityFraction(playerOneEquity) },
                    modifier = Modifier.testTag("use-player-one"),
                ) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(PokerTheme.colors.player(0)),
                    )
                    Spacer(Modifier.width(space.sm))
                    Text(
                        text = stringResource(Res.string.use_player_one_equity, formatPercent(playerOneEquity)),
                        style = FloplineType.labelLg,
                    )
                }
            }
            val required = state.requiredEquity
            val yours = state.equityFraction
            // The scale needs both fractions, so it stays hidden until the required equity and a
            // usable equity entry are both present.
            if (required != null && yours != null) {
                Spacer(Modifier.height(space.md))
                OddsScale(required = required, yours = yours)
            }
            val ev = state.callEv
            Spacer(Modifier.height(space.sm))
            // Only a strictly positive EV gets a leading plus; zero and negative values get no
            // added prefix. For example, 3.5 is shown as "+" followed by formatFixed(3.5, 2).
            Metric(
                label = stringResource(Res.string.call_ev),
                value = ev?.let { "${if (it > 0) "+" else ""}${formatFixed(it, 2)}" },
            )
            if (ev != null) {
                // The verdict uses ev >= 0, so an EV of exactly zero reads as a call in the
                // positive tone, even though it shows no plus sign above.
                val tone = if (ev >= 0) PokerTheme.colors.positive else PokerTheme.colors.negative
                Row(
                    modifier = Modifier.padding(top = space.sm).testTag("verdict"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LineIconView(
                        icon = if (ev >= 0) LineIcon.CHECK else LineIcon.CLOSE,
                        tint = tone,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(space.sm))
                    Text(
                        text = stringResource(if (ev >= 0) Res.string.verdict_call else Res.string.verdict_fold),
                        color = tone,
                        style = FloplineType.titleMd,
                    )
                }
            }
        }

        LedgerSection(label = stringResource(Res.string.outs_title)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No lower bound is applied here; outs - 1 is passed as is, and any clamping is up
                // to setOuts.
                Stepper(onClick = { vm.setOuts(state.outs - 1) }) { ComposableSingletonsPotOddsScreen.minusLabel() }
                Text(
                    text = pluralStringResource(Res.plurals.outs, state.outs, state.outs),
                    modifier = Modifier.widthIn(min = 96.dp).padding(horizontal = space.sm),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = FloplineType.titleMd,
                )
                Stepper(onClick = { vm.setOuts(state.outs + 1) }) { ComposableSingletonsPotOddsScreen.addIcon() }
            }
            Spacer(Modifier.height(space.sm))
            // The segment index and cardsToCome are mapped both ways. A value of 2 selects flop
            // (index 0), and any other value selects turn (index 1). Choosing index 0 sets 2
            // cards, and index 1 sets 1 card.
            val streets = listOf(stringResource(Res.string.street_flop), stringResource(Res.string.street_turn))
            SegmentedControl(
                options = streets,
                selected = if (state.cardsToCome == 2) 0 else 1,
                onSelect = { vm.setCardsToCome(if (it == 0) 2 else 1) },
                modifier = Modifier.fillMaxWidth(),
                tags = listOf("street-flop", "street-turn"),
            )
            // hitProbability is non-null in the state, so this row always shows a number, unlike
            // the nullable metrics.
            Metric(
                label = stringResource(Res.string.hit_chance),
                value = formatPercent(state.hitProbability),
                emphasize = true,
            )
            // The rule-of-thumb estimate is rounded to a whole percent, while the exact hit chance
            // above keeps the default decimals.
            Metric(
                label = stringResource(Res.string.rule_of_two_four),
                value = formatPercent(state.ruleOfThumb, decimals = 0),
            )
        }

        LedgerSection(label = stringResource(Res.string.bluff_title)) {
            Metric(
                label = stringResource(Res.string.bluff_break_even),
                value = state.bluffBreakEven?.let(::formatPercent),
            )
        }
    }
}

/**
 * Draws the equity comparison bar and a legend beneath it. The drawing uses fractions clamped to
 * 0..1, while the legend text uses the unclamped values.
 */
@Composable
private fun OddsScale(required: Double, yours: Double) {
    val colors = PokerTheme.colors
    val space = FloplineTokens.Space
    // Clamping keeps out-of-range inputs inside the bar. An equity of 1.3 fills the full width,
    // and a negative one draws no fill.
    val need = required.toFloat().coerceIn(0f, 1f)
    val you = yours.toFloat().coerceIn(0f, 1f)
    // A bar filled up to your equity, with a tick marking the required equity.
    Column(Modifier.fillMaxWidth().testTag("odds-scale")) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .drawBehind {
                    // The bar is 8dp tall and centred in the 20dp box, so top = (20 - 8) / 2 =
                    // 6dp.
                    val bar = 8.dp.toPx()
                    val top = (size.height - bar) / 2f
                    drawRect(colors.hairline, Offset(0f, top), Size(size.width, bar))
                    drawRect(colors.ink, Offset(0f, top), Size(size.width * you, bar))
                    val tick = 2.dp.toPx()
                    // The tick is centred on the required position and then clamped to stay inside
                    // the box. For need 0, x = -1dp, which becomes 0. For need 1, x = width - 1dp,
                    // which becomes width - 2dp.
                    val x = (size.width * need - tick / 2f).coerceIn(0f, size.width - tick)
                    // A paper strip three ticks wide, starting one tick to the left, clears the
                    // fill on both sides of the tick. This lets the ink tick stand out even where
                    // it overlaps the ink fill.
                    drawRect(colors.paper, Offset(x - tick, 0f), Size(tick * 3f, size.height))
                    drawRect(colors.ink, Offset(x, 0f), Size(tick, size.height))
                },
        )
        Spacer(Modifier.height(space.xs))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(space.lg),
            verticalArrangement = Arrangement.spacedBy(space.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 2dp-wide swatch matches the tick width, so this legend entry reads as the
                // marker for required equity.
                Box(Modifier.size(width = 2.dp, height = 12.dp).background(colors.ink))
                Spacer(Modifier.width(space.sm))
                Text(
                    text = stringResource(Res.string.odds_scale_need, formatPercent(required, decimals = 0)),
                    color = colors.muted,
                    style = FloplineType.monoMd,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The square swatch stands for the filled part of the bar, which is your equity.
                Box(Modifier.size(10.dp).background(colors.ink))
                Spacer(Modifier.width(space.sm))
                Text(
                    text = stringResource(Res.string.odds_scale_you, formatPercent(yours, decimals = 0)),
                    color = colors.muted,
                    style = FloplineType.monoMd,
                )
            }
        }
    }
}

/**
 * A square tap target of Sizes.target with a 1dp ink border. The whole box is clickable, and the
 * content is centred inside it.
 */
@Composable
private fun Stepper(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .size(Sizes.target)
            .border(1.dp, PokerTheme.colors.ink, RectangleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Wraps LedgerField with a decimal keyboard and a done action. The caller's modifier sizes the
 * outer field, while the test tag goes on the inner editable field through fieldModifier.
 */
@Composable
private fun NumberField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    tag: String,
) {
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
 * One readout row: a label, the value and a hairline rule below. When [answer]
 * is set and a value is present, the value is drawn with a highlighter stripe.
 */
@Composable
private fun Metric(
    label: String,
    value: String?,
    emphasize: Boolean = false,
    answer: Boolean = false,
) {
    val colors = PokerTheme.colors
    // The minimum height of Sizes.target keeps every readout row at least one tap target tall,
    // whatever the text style.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.target).padding(vertical = FloplineTokens.Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = FloplineType.bodyMd,
        )
        // The highlighter and the onAccent colour apply only when answer is set and a value
        // exists, so a missing answer shows a plain ink dash. The emphasize flag only switches
        // between the large and small figure styles.
        Text(
            text = value ?: "—",
            modifier = Modifier.highlighter(answer && value != null, colors.accent),
            color = if (answer && value != null) colors.onAccent else colors.ink,
            style = if (emphasize) FloplineType.figureLg else FloplineType.figureSm,
        )
    }
    // The hairline is drawn after the Row, as a sibling, so it spans below the whole row rather
    // than inside it.
    Hairline()
}
