/*
 * Draws one playing-card slot in Compose, sized from a given width at a fixed 0.7 width-to-height
 * ratio. A shared base modifier sets size, clipping, optional click handling, an accessibility
 * description and an optional test tag. The code then branches on whether a card is present. An
 * empty slot gets a dashed outline or a selection ring around a plus icon. A set card gets a face
 * fill, a border, its rank text and a suit icon, all coloured from the theme.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.card_empty
import com.selrefen.pokercalc.ui.theme.FloplineTokens
import com.selrefen.pokercalc.ui.theme.PokerTheme
import com.selrefen.pokercalc.ui.theme.fixedSp
import org.jetbrains.compose.resources.stringResource

/**
 * Card aspect ratio (width / height).
 */
const val CARD_ASPECT = 0.7f

/**
 * A 7:10 card slot: dashed outline with a "+" when empty, rank + suit glyph + face tint when set.
 * Colours come from the theme. [selected] draws a ring around the card.
 */
@Composable
fun CardSlot(
    card: Card?,
    modifier: Modifier = Modifier,
    width: Dp = 44.dp,
    selected: Boolean = false,
    enabled: Boolean = true,
    testTag: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = PokerTheme.colors
    val shape = RoundedCornerShape(FloplineTokens.Radius.card)
    // Screen readers hear the card's spoken name, or the empty-slot string resource when card is
    // null.
    val spoken = card?.let { spokenCard(it) } ?: stringResource(Res.string.card_empty)

    // Both branches build on this modifier. Because clip comes before clickable, the click
    // feedback is clipped to the rounded shape. The slot only reacts to clicks when onClick is
    // non-null and enabled is true, so a disabled slot still renders but ignores taps.
    val base = modifier
        .width(width)
        .aspectRatio(CARD_ASPECT)
        .clip(shape)
        .then(if (onClick != null && enabled) Modifier.focusRing().clickable(onClick = onClick) else Modifier)
        .semantics { contentDescription = spoken }
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)

    // Empty slot: this branch never dims for enabled=false.
    if (card == null) {
        // When selected, a solid 2dp ring replaces the dashed outline instead of being drawn on
        // top of it.
        val border = if (selected) {
            Modifier.border(2.dp, colors.highlight, shape)
        } else {
            Modifier.drawBehind {
                // Inset by half the stroke so the dashed outline stays inside the bounds.
                val stroke = 1.dp.toPx()
                drawRoundRect(
                    color = colors.slotBorder,
                    topLeft = Offset(stroke / 2f, stroke / 2f),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = CornerRadius(FloplineTokens.Radius.card.toPx()),
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                        ),
                    ),
                )
            }
        }
        Box(modifier = base.then(border), contentAlignment = Alignment.Center) {
            // The plus icon is 35% of the slot width, e.g. 44dp gives 15.4dp.
            LineIconView(LineIcon.ADD, colors.slotBorder, Modifier.size(width * 0.35f))
        }
    } else {
        // One theme colour per suit tints both the rank text and the suit icon.
        val suitColor = colors.suit(card.suit)
        // Alpha is applied before the background, so a disabled card's face and contents all fade
        // to 28% opacity.
        val face = base
            .alpha(if (enabled) 1f else 0.28f)
            .background(colors.cardFace)
        // A selected card shows a 2dp highlight ring; otherwise it shows a thin 1dp card border.
        val border = if (selected) {
            Modifier.border(2.dp, colors.highlight, shape)
        } else {
            Modifier.border(1.dp, colors.cardBorder, shape)
        }
        // Padding is 8% of the width, e.g. 3.52dp at the default 44dp.
        Column(
            modifier = face.then(border).padding(width * 0.08f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rank is an index 0..12 into the rank string, so 0 is "2" and 12 is "A". Index 8 is
            // 'T', which is shown as "10".
            val rank = "23456789TJQKA"[card.rank].toString().replace("T", "10")
            // The two-character "10" (rank 8) uses 40% of the width instead of 48%, e.g. 17.6
            // versus 21.12 units at 44dp, so it fits on one line.
            Text(
                rank,
                color = suitColor,
                fontSize = fixedSp(width * if (card.rank == 8) 0.40f else 0.48f),
                fontWeight = FontWeight.Bold,
                lineHeight = fixedSp(width * 0.50f),
                maxLines = 1,
            )
            // Weight gives this box all the height left below the rank text.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The suit icon fills 82% of that space and is kept square.
                SuitIcon(card.suit, suitColor, Modifier.fillMaxSize(0.82f).aspectRatio(1f))
            }
        }
    }
}
