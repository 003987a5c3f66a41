package com.selrefen.pokercalc.ui.range

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Combos
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.blocker_busy
import com.selrefen.pokercalc.resources.combos
import com.selrefen.pokercalc.resources.done
import com.selrefen.pokercalc.resources.hand_folded
import com.selrefen.pokercalc.ui.components.LedgerDialog
import com.selrefen.pokercalc.ui.components.SuitIcon
import com.selrefen.pokercalc.ui.components.exposeTestTags
import com.selrefen.pokercalc.ui.components.formatFixed
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.FloplineTokens.Space
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.floor

/**
 * A per-combo editor for one hand class: each of its combos can be struck out or weighted individually.
 */
@Composable
private fun ComboEditorDialog(
    handClass: HandClass,
    range: HandRange,
    brush: Int,
    deadMask: Long,
    onChange: (HandRange) -> Unit,
    onDismiss: () -> Unit
) {
    val combos = handClass.combos()
    // Combos with any positive weight count as in the range; a weight of 0 means folded.
    val included = combos.filter { range.weight(it) > 0 }
    // A slider weight for the whole class, seeded from its strongest combo (or the brush).
    var weight by remember(handClass) {
        // Keyed on handClass only, so later range edits don't reset the slider. With no included
        // combos it starts at the brush weight.
        mutableFloatStateOf((included.maxOfOrNull { range.weight(it) } ?: brush).toFloat())
    }
    // "Done" only dismisses. Each toggle has already been sent through onChange, so there is
    // nothing left to commit.
    LedgerDialog(
        onDismiss = onDismiss,
        modifier = Modifier.exposeTestTags(),
        title = { Text(handClass.notation(), style = FloplineTokens.Type.monoSection) },
        confirm = {
            Text(
                stringResource(Res.string.done),
                modifier = Modifier.clickable(onClick = onDismiss).padding(Space.sm),
                color = PokerTheme.colors.accent,
                style = FloplineTokens.Type.p.copy(fontWeight = FontWeight.SemiBold)
            )
        },
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                // The count is always whole here, so the plural form follows it directly, e.g. 3
                // included gives "3 combos".
                Text(combosText(combos.count { range.weight(it) > 0 }.toDouble()), style = FloplineTokens.Type.caption, color = PokerTheme.colors.textDim)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    // The lower bound of 1 keeps a switched-on combo from getting weight 0, which
                    // would read as folded.
                    Slider(
                        value = weight,
                        onValueChange = { weight = it },
                        valueRange = 1f..100f,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = PokerTheme.colors.accent,
                            activeTrackColor = PokerTheme.colors.accent
                        )
                    )
                    // toInt truncates, so 37.8 shows as 37%, the same value a toggle would store.
                    Text("${weight.toInt()}%", style = FloplineTokens.Type.mono, color = PokerTheme.colors.textDim)
                }
                // A combo is dead when either of its cards is in deadMask. Dead combos get no
                // glyph and no click, but any weight they hold is kept.
                combos.forEach { combo ->
                    val dead = Combos.mask(combo) and deadMask != 0L
                    val w = range.weight(combo)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Space.sm)
                    ) {
                        // Struck-out combos can't be actioned — they're dead once cards are known.
                        Text(
                            if (dead) "" else if (w > 0) "●" else "○",
                            modifier = Modifier
                                .clickable(enabled = !dead) { onChange(range.withWeight(combo, if (w > 0) 0 else weight.toInt())) }
                                .padding(Space.sm),
                            style = FloplineTokens.Type.p,
                            color = PokerTheme.colors.accent
                        )
                        // The slider affects only combos switched on after it moves. Combos
                        // already on keep their own weight.
                        ComboLabel(combo)
                        Text(
                            if (dead) stringResource(Res.string.blocker_busy) else if (w > 0) "$w%" else stringResource(Res.string.hand_folded),
                            style = FloplineTokens.Type.caption,
                            color = if (dead) PokerTheme.colors.danger else PokerTheme.colors.textFaint
                        )
                    }
                }
            }
        }
    )
}

/** One combo's two cards as colored rank + suit icon. */
@Composable
private fun ComboLabel(combo: Int) {
    val colors = PokerTheme.colors
    Row(
        modifier = Modifier
            .background(colors.cardFace)
            .padding(horizontal = Space.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // High card first. The rank indexes "23456789TJQKA", so 0 is a deuce and 12 an ace.
        listOf(Combos.high(combo), Combos.low(combo)).forEach { card ->
            Text(
                "23456789TJQKA"[card.rank].toString(),
                color = colors.suit(card.suit),
                fontWeight = FontWeight.Bold
            )
            SuitIcon(card.suit, colors.suit(card.suit), Modifier.size(12.dp))
            Spacer(Modifier.width(2.dp))
        }
    }
}

/** Exact counts read as whole numbers ("3 combos"); half-weighted ones keep one decimal (2.5). */
fun formatCombos(weighted: Double): String =
    if (weighted == kotlin.math.floor(weighted)) {
        // 3.0 prints as "3" instead of "3.0".
        weighted.toLong().toString()
    } else {
        formatFixed(weighted, 1)
    }

/**
 * Fractional counts such as 2.5 pick their plural form with quantity 2. The Int.MAX_VALUE bound
 * keeps toInt from clamping very large values.
 */
@Composable
fun combosText(weighted: Double): String =
    pluralStringResource(
        Res.plurals.combos,
        if (weighted == floor(weighted) && weighted < Int.MAX_VALUE) weighted.toInt() else 2,
        formatCombos(weighted)
    )

/**
 * Live combo count for a class: only combos that don't collide with a dead card in [deadMask] are counted.
 */
fun liveCombos(handClass: HandClass, deadMask: Long): Int =
    handClass.combos().count { Combos.mask(it) and deadMask == 0L }
