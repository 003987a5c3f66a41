package com.selrefen.pokercalc.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.selrefen.pokercalc.resources.Res
import com.selrefen.pokercalc.resources.inter_regular
import com.selrefen.pokercalc.resources.inter_semibold
import com.selrefen.pokercalc.resources.jetbrains_mono_bold
import com.selrefen.pokercalc.resources.jetbrains_mono_medium
import com.selrefen.pokercalc.resources.jetbrains_mono_regular

import org.jetbrains.compose.resources.Font

const val STEP_PIVOT = 4

/**
 * Heat-map step (0–10) for an equity. The equity is normalised to a
 * two-player baseline (`equity × players / 2`, with at least 2 players);
 * below 0.35 the step is 0, above it one step per 0.05, capped at 10.
 */
internal fun equityStep(equity: Double, players: Int): Int {
    // Fewer than 2 players count as 2, so the baseline never shrinks the equity. Four players at
    // 0.25 equity give relative 0.5.
    val relative = equity * players.coerceAtLeast(2) / 2.0
    // Exactly 0.35 gives step 1, not 0. At relative 0.85 and above the raw step reaches 11 or more
    // and is capped, so equity 1.0 with 2 players (raw 14) gives 10.
    return if (relative < 0.35) 0
    else (((relative - 0.35) / 0.05).toInt() + 1).coerceIn(1, 10)
}

/**
 * Tint for one equity delta: the card face blended toward [PokerColors.heatUp]
 * for gains and toward [PokerColors.heatDown] for losses, stronger with the
 * delta's magnitude.
 */
internal fun heatOnCard(colors: PokerColors, delta: Double): Color =
    if (delta >= 0) {
        // Gains never tint below 0.25, even at zero delta, and reach full heatUp at delta 0.35. A
        // delta of 0.07 gives 0.25 + 0.2 × 0.75 = 0.4.
        lerp(colors.cardFace, colors.heatUp, (0.25 + (delta / 0.35) * 0.75).toFloat().coerceIn(0.25f, 1f))
    } else {
        // Losses reach full heatDown at −0.35 and never drop below 0.15. A delta of −0.07 gives
        // 0.2, and −0.01 is raised to 0.15.
        lerp(colors.cardFace, colors.heatDown, (-delta / 0.35).toFloat().coerceIn(0.15f, 1f))
    }

/** The poker color set, provided by [PokerTheme]. */
val LocalPokerColors = staticCompositionLocalOf { PokerColors(FloplineTokens.dark, true) }

/** Material color scheme derived from a token set. */
private fun scheme(t: ColorTokens, dark: Boolean): ColorScheme {
    // Roles not set in the copy below keep the Material defaults for the chosen mode, so `dark`
    // must match the token set.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = t.primary,
        onPrimary = t.onPrimary,
        primaryContainer = t.accent,
        onPrimaryContainer = t.onAccent,
        inversePrimary = t.accent,
        secondary = t.muted,
        onSecondary = t.paper,
        secondaryContainer = t.accent,
        onSecondaryContainer = t.onAccent,
        tertiary = t.ink,
        onTertiary = t.paper,
        background = t.paper,
        onBackground = t.ink,
        surface = t.paper,
        onSurface = t.ink,
        surfaceVariant = t.panelRaised,
        onSurfaceVariant = t.muted,
        surfaceTint = t.paper,
        inverseSurface = t.inverse,
        inverseOnSurface = t.onInverse,
        error = t.negative,
        onError = t.paper,
        outline = t.ink,
        outlineVariant = t.hairline,
        scrim = t.scrim,
        // Surface roles taken from the panel tiers.
        surfaceBright = t.panel,
        surfaceDim = t.panelSunken,
        surfaceContainer = t.panel,
        surfaceContainerHigh = t.panelRaised,
        surfaceContainerHighest = t.panelHighest,
        surfaceContainerLow = t.panelSunken,
        surfaceContainerLowest = t.panel,
    )
}

/** Square button shape. */
val ButtonShape: Shape = RectangleShape

/** Material shapes with every corner size set to [FloplineTokens.Radius.none]. */
private val LedgerShapes = Shapes(
    extraSmall = RoundedCornerShape(FloplineTokens.Radius.none),
    small = RoundedCornerShape(FloplineTokens.Radius.none),
    medium = RoundedCornerShape(FloplineTokens.Radius.none),
    large = RoundedCornerShape(FloplineTokens.Radius.none),
    extraLarge = RoundedCornerShape(FloplineTokens.Radius.none),
)

/**
 * Mono and Inter font families provided by [PokerTheme]; outside it they fall
 * back to the generic monospace and default families.
 */
val LocalMonoFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Monospace }
val LocalInterFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

/** Default upper bound of the font scale applied by [capScale]. */
const val FIGURE_MAX_SCALE = 1.3f

/**
 * Bundled Inter with one face registered per requested weight; Medium,
 * SemiBold and Bold share the semibold file.
 */
@Composable
private fun interFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_semibold, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_semibold, FontWeight.Bold),
)

/** Bundled JetBrains Mono. */
@Composable
private fun monoFamily(): FontFamily = FontFamily(
    Font(Res.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(Res.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(Res.font.jetbrains_mono_bold, FontWeight.SemiBold),
    // SemiBold and Bold share the bold face.
    Font(Res.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Build a [TextStyle] from one [TypeSpec] row with a given [FontFamily]. */
private fun TypeSpec.style(inter: FontFamily, mono: FontFamily): TextStyle = TextStyle(
    fontFamily = if (this.mono) mono else inter,
    fontSize = size.sp,
    lineHeight = this.lineHeight.sp,
    fontWeight = FontWeight(weight),
    letterSpacing = trackingEm.em,
    // Tabular figures where the spec asks for them, so digits align.
    fontFeatureSettings = if (tnum) "tnum" else null,
)

/** The same [TextStyle] in the form [FloplineType] calls. */
@JvmName("styleOf")
internal fun style(spec: TypeSpec, inter: FontFamily, mono: FontFamily): TextStyle = spec.style(inter, mono)

/** Material [Typography] built from [FloplineTokens.Type], wired to the two face families. */
private fun materialTypography(inter: FontFamily, mono: FontFamily): Typography {
    val t = FloplineTokens.Type
    // The default Typography supplies the display and labelSmall styles that the token set does
    // not define.
    val base = Typography()
    return Typography(
        // Display: the Material defaults in Inter.
        displayLarge = base.displayLarge.copy(fontFamily = inter),
        displayMedium = base.displayMedium.copy(fontFamily = inter),
        displaySmall = base.displaySmall.copy(fontFamily = inter),
        headlineLarge = t.figureLg.style(inter, mono),
        headlineMedium = t.titleXl.style(inter, mono),
        headlineSmall = t.figureMd.style(inter, mono),
        titleLarge = t.titleLg.style(inter, mono),
        titleMedium = t.titleMd.style(inter, mono),
        titleSmall = t.titleSm.style(inter, mono),
        bodyLarge = t.bodyLg.style(inter, mono),
        bodyMedium = t.bodyMd.style(inter, mono),
        bodySmall = t.bodySm.style(inter, mono),
        labelLarge = t.labelLg.style(inter, mono),
        labelMedium = t.bodySm.style(inter, mono).copy(fontWeight = FontWeight.SemiBold),
        labelSmall = base.labelSmall.copy(fontFamily = inter),
    )
}

/**
 * Caps the effective font scale at [max]. When `LocalDensity.fontScale` is
 * within [max] the receiver is returned unchanged; above it the font size
 * (and an `sp` line height) is multiplied by `max / fontScale`.
 */
@Composable
fun TextStyle.capScale(max: Float = FIGURE_MAX_SCALE): TextStyle {
    // For a max of 1.3 and a fontScale of 2.0, k is 0.65. A 16sp size becomes 10.4sp, which
    // renders like 16sp at scale 1.3.
    val scale = LocalDensity.current.fontScale
    if (scale <= max) return this
    // Scale an sp line height together with the size so their proportion stays the same.
    val k = max / scale
    // An em line height is left alone because it already follows the reduced font size.
    return copy(
        fontSize = fontSize * k,
        lineHeight = if (lineHeight.isSp) lineHeight * k else lineHeight,
    )
}

/** Resolves the mode to dark or light; SYSTEM follows the platform setting. */
@Composable
fun ThemeMode.isDark(): Boolean = when (this) {
    // This is read during composition, so it follows platform dark-mode changes on recomposition.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Root theme. `darkTheme` defaults to the platform's dark-mode setting. The
 * Material theme is built from the matching token set, and the poker colors
 * and both font families are provided as composition locals.
 */
@Composable
fun PokerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The font builders are @Composable because they load bundled resources, so they are called
    // here inside composition, not at top level.
    val inter = interFamily()
    val mono = monoFamily()
    // The same darkTheme flag picks the tokens, the Material base scheme and PokerColors, so all
    // three stay in the same mode.
    val tokens = if (darkTheme) FloplineTokens.dark else FloplineTokens.light
    MaterialTheme(
        colorScheme = scheme(tokens, darkTheme),
        shapes = LedgerShapes,
        typography = materialTypography(inter, mono),
    ) {
        // Provided inside MaterialTheme, so content sees the Material theme and these locals
        // together.
        CompositionLocalProvider(
            LocalPokerColors provides PokerColors(tokens, darkTheme),
            LocalMonoFamily provides mono,
            LocalInterFamily provides inter,
        ) {
            content()
        }
    }
}

/**
 * Converts [size] to `sp` with the current density, so the text keeps its
 * dp size whatever the font scale.
 */
@Composable
fun fixedSp(size: Dp): TextUnit =
    with(LocalDensity.current) { size.toSp() }

/**
 * Render in the mono face from [LocalMonoFamily] with tabular numerals so
 * amounts, counts and % columns align.
 */
@Composable
fun TextStyle.mono(): TextStyle =
    copy(
        fontFamily = LocalMonoFamily.current,
        fontFeatureSettings = "tnum",
        // No extra tracking on the mono face.
        letterSpacing = 0.sp,
    )

/** SemiBold tabular figures with slightly tightened tracking. */
fun TextStyle.figures(): TextStyle = copy(
    fontWeight = FontWeight.SemiBold,
    fontFeatureSettings = "tnum",
    letterSpacing = (-0.5).sp,
)

/** Section label style in [MaterialTheme.colorScheme]'s onSurfaceVariant color. */
@Composable
fun sectionLabelStyle(): TextStyle = FloplineType.sectionLabel.copy(
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)
