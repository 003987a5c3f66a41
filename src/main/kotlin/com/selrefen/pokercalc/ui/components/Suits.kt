/*
 * Draws card-suit glyphs and a set of line icons straight onto a Compose Canvas, scaling every
 * coordinate by the canvas size so each shape fills the box its modifier gives it. SuitIcon only
 * wraps drawSuit in a Canvas, and drawSuit, as a DrawScope extension, can also be called from
 * other draw code. LineIconView sizes both geometry and stroke from the smaller canvas side. No
 * state is kept between draws, and each pass rebuilds its paths from the current size.
 */
package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.selrefen.pokercalc.engine.Card

/**
 * Геометрическая масть, рисуемая Canvas-путями: пики, черви, бубны, трефы.
 */
@Composable
fun SuitIcon(suit: Int, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) { drawSuit(suit, color) }
}

/**
 * The suit Int is matched against the Card constants, and any value other than DIAMONDS, HEARTS or
 * SPADES, including out-of-range ones, draws clubs. Coordinates are fractions of width and height
 * taken separately, so a non-square canvas stretches the glyph; on 40×60 the diamond's right tip
 * lands at (36, 30).
 */
fun DrawScope.drawSuit(suit: Int, color: Color) {
    val w = size.width
    val h = size.height
    // Turns fractional coordinates into pixels; only the clubs branch uses it.
    fun pt(x: Float, y: Float) = Offset(x * w, y * h)

    when (suit) {
        Card.DIAMONDS -> { // Бубны: ромб
            val p = Path().apply {
                moveTo(0.5f * w, 0f); lineTo(0.9f * w, 0.5f * h)
                lineTo(0.5f * w, h); lineTo(0.1f * w, 0.5f * h); close()
            }
            drawPath(p, color)
        }
        Card.HEARTS -> { // Черви: сердечко
            val p = Path().apply {
                moveTo(0.5f * w, 0.95f * h)
                // The heart runs up the left side from the bottom tip, over the left lobe into the
                // notch at (0.5, 0.20), then mirrors the same curves around x = 0.5 back to the
                // tip.
                cubicTo(0.15f * w, 0.68f * h, 0f, 0.48f * h, 0f, 0.30f * h)
                cubicTo(0f, 0.12f * h, 0.13f * w, 0.02f * h, 0.27f * w, 0.02f * h)
                cubicTo(0.38f * w, 0.02f * h, 0.46f * w, 0.09f * h, 0.5f * w, 0.20f * h)
                cubicTo(0.54f * w, 0.09f * h, 0.62f * w, 0.02f * h, 0.73f * w, 0.02f * h)
                cubicTo(0.87f * w, 0.02f * h, w, 0.12f * h, w, 0.30f * h)
                cubicTo(w, 0.48f * h, 0.85f * w, 0.68f * h, 0.5f * w, 0.95f * h)
                close()
            }
            drawPath(p, color)
        }
        Card.SPADES -> { // Пики: листок + короткая ножка
            val p = Path().apply {
                moveTo(0.5f * w, 0.02f * h)
                // The spade is mirrored around x = 0.5: down the right edge into the right lobe,
                // out along a stem that flares to a flat base from 0.68 to 0.32 of the width, then
                // back through the left lobe to the top point.
                cubicTo(0.85f * w, 0.30f * h, w, 0.45f * h, w, 0.60f * h)
                cubicTo(w, 0.76f * h, 0.88f * w, 0.84f * h, 0.75f * w, 0.84f * h)
                cubicTo(0.65f * w, 0.84f * h, 0.57f * w, 0.79f * h, 0.53f * w, 0.72f * h)
                cubicTo(0.55f * w, 0.82f * h, 0.6f * w, 0.92f * h, 0.68f * w, 0.98f * h)
                lineTo(0.32f * w, 0.98f * h)
                cubicTo(0.4f * w, 0.92f * h, 0.45f * w, 0.82f * h, 0.47f * w, 0.72f * h)
                cubicTo(0.43f * w, 0.79f * h, 0.35f * w, 0.84f * h, 0.25f * w, 0.84f * h)
                cubicTo(0.12f * w, 0.84f * h, 0f, 0.76f * h, 0f, 0.60f * h)
                cubicTo(0f, 0.45f * h, 0.15f * w, 0.30f * h, 0.5f * w, 0.02f * h)
                close()
            }
            drawPath(p, color)
        }
        else -> { // Трефы: три круга + ножка
            // The radius follows the smaller side so the circles stay round, while their centres
            // still scale per axis; on 40×60, r = 8.8 and the top circle sits at (20, 16.2).
            val r = 0.22f * minOf(w, h)
            drawCircle(color, r, pt(0.5f, 0.27f))
            drawCircle(color, r, pt(0.26f, 0.58f))
            drawCircle(color, r, pt(0.74f, 0.58f))
            drawCircle(color, r * 0.6f, pt(0.5f, 0.52f)) // перекрытие для «куполов»
            val stem = Path().apply {
                // The stem starts at 0.55 of the height, inside the circles, so no gap opens
                // between the leaves and the stem.
                moveTo(0.46f * w, 0.55f * h)
                cubicTo(0.46f * w, 0.75f * h, 0.4f * w, 0.9f * h, 0.3f * w, 0.98f * h)
                lineTo(0.7f * w, 0.98f * h)
                cubicTo(0.6f * w, 0.9f * h, 0.54f * w, 0.75f * h, 0.54f * w, 0.55f * h)
                close()
            }
            drawPath(stem, color)
        }
    }
}

/** Единый набор линейных иконок (round stroke). */
@Composable
fun LineIconView(icon: LineIcon, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Both axes scale by the smaller side, so icons stay square and anchored top-left; on a
        // 48×32 canvas they fill the left 32×32 area with a 3.52 px stroke.
        val s = size.minDimension
        val st = Stroke(width = s * 0.11f, cap = StrokeCap.Round)
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(tint, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), st.width, st.cap)

        when (icon) {
            LineIcon.CLOSE -> { seg(0.22f, 0.22f, 0.78f, 0.78f); seg(0.78f, 0.22f, 0.22f, 0.78f) }
            LineIcon.ADD -> { seg(0.5f, 0.15f, 0.5f, 0.85f); seg(0.15f, 0.5f, 0.85f, 0.5f) }
            LineIcon.BACK -> {
                seg(0.2f, 0.5f, 0.85f, 0.5f); seg(0.2f, 0.5f, 0.48f, 0.22f); seg(0.2f, 0.5f, 0.48f, 0.78f)
            }
            LineIcon.UNDO -> {
                // Compose angles start at 3 o'clock and grow clockwise, so this arc runs from 9
                // o'clock over the top to the lower right, and the arrowhead sits on its starting
                // end at (0.2, 0.52).
                drawArc(tint, 180f, 230f, false,
                    topLeft = Offset(0.2f * s, 0.25f * s), size = Size(0.6f * s, 0.55f * s), style = st)
                seg(0.2f, 0.52f, 0.12f, 0.30f); seg(0.2f, 0.52f, 0.42f, 0.44f)
            }
            LineIcon.INFO -> {
                drawCircle(tint, s * 0.42f, Offset(0.5f * s, 0.5f * s), style = Stroke(width = s * 0.09f))
                drawCircle(tint, s * 0.06f, Offset(0.5f * s, 0.3f * s))
                seg(0.5f, 0.45f, 0.5f, 0.72f)
            }
            LineIcon.SHARE -> {
                seg(0.5f, 0.1f, 0.5f, 0.6f); seg(0.5f, 0.1f, 0.32f, 0.28f); seg(0.5f, 0.1f, 0.68f, 0.28f)
                seg(0.2f, 0.45f, 0.2f, 0.88f); seg(0.2f, 0.88f, 0.8f, 0.88f); seg(0.8f, 0.88f, 0.8f, 0.45f)
            }
            LineIcon.BOOKMARK -> {
                seg(0.27f, 0.12f, 0.73f, 0.12f); seg(0.27f, 0.12f, 0.27f, 0.88f)
                seg(0.73f, 0.12f, 0.73f, 0.88f); seg(0.27f, 0.88f, 0.5f, 0.68f); seg(0.73f, 0.88f, 0.5f, 0.68f)
            }
            LineIcon.SETTINGS -> {
                // Each pair is (track y, knob x), giving three horizontal tracks with a filled
                // knob at a different position on each.
                listOf(0.22f to 0.32f, 0.5f to 0.66f, 0.78f to 0.42f).forEach { (y, knob) ->
                    seg(0.12f, y, 0.88f, y)
                    drawCircle(tint, s * 0.1f, Offset(knob * s, y * s))
                }
            }
            LineIcon.CHEVRON -> { seg(0.38f, 0.2f, 0.66f, 0.5f); seg(0.66f, 0.5f, 0.38f, 0.8f) }
            LineIcon.LOCK -> {
                // The half-circle shackle ends at y = 0.28, where the two segments carry it down
                // to the filled body at 0.46.
                drawArc(tint, 180f, 180f, false,
                    topLeft = Offset(0.32f * s, 0.1f * s), size = Size(0.36f * s, 0.36f * s), style = st)
                seg(0.32f, 0.28f, 0.32f, 0.46f); seg(0.68f, 0.28f, 0.68f, 0.46f)
                drawRoundRect(tint, topLeft = Offset(0.2f * s, 0.46f * s), size = Size(0.6f * s, 0.44f * s),
                    cornerRadius = CornerRadius(0.08f * s))
            }
            LineIcon.CHECK -> { seg(0.18f, 0.52f, 0.42f, 0.76f); seg(0.42f, 0.76f, 0.84f, 0.26f) }
        }
    }
}
