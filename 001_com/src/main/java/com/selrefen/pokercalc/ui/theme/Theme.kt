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
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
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
import org.jetbrains.compose.resources.Font

/** Pivot step of the equity step scale. */
const val STEP_PIVOT = 4

/**
 * Equity to a discrete step (0 to 10). Equity is scaled by `players / 2` (at least heads-up);
 * below 35 percent the step is 0, above that each 5 percent band adds one step, capped at 10.
 */
fun equityStep(equity: Double, players: Int): Int {
    // Equity is scaled by players / 2, with player counts below 2 treated as heads-up. For
    // example, 0.3 equity with 6 players becomes 0.9, while heads-up 0.5 stays 0.5.
    val scaledEq = equity * players.coerceAtLeast(2) / 2.0
    // Each 0.05 above 0.35 adds one step. Exactly 0.35 gives 1, 0.5 gives 4 (STEP_PIVOT), and 0.8
    // or more gives 10. NaN fails the comparison and truncates to 0, so it lands on step 1.
    return if (scaledEq < 0.35) 0 else ((scaledEq - 0.35) / 0.05).toInt().plus(1).coerceIn(1, 10)
}

/** Heat-map tint for a card: cardFace mixed toward the up/down heat color, stronger with larger delta. */
fun heatOnCard(colors: PokerColors, delta: Double): Color =
    if (delta >= 0) lerp(colors.cardFace, colors.heatUp, (0.25 + delta / 0.35 * 0.75).toFloat().coerceIn(0.25f, 1f))
    else lerp(colors.cardFace, colors.heatDown, (-delta / 0.35).toFloat().coerceIn(0.15f, 1f))

/** Domain palettes exposed alongside MD3 colors. */
val LocalPokerColors = staticCompositionLocalOf { PokerColors(FloplineTokens.dark, isDark = true) }

/** Map our tokens onto the MD3 color slots. */
private fun scheme(t: ColorTokens, dark: Boolean): ColorScheme {
    // Starting from the stock light or dark scheme keeps every slot not overridden below at the
    // library default for that mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = t.primary, onPrimary = t.onPrimary,
        primaryContainer = t.accent, onPrimaryContainer = t.onAccent,
        inversePrimary = t.accent,
        secondary = t.muted, onSecondary = t.paper,
        secondaryContainer = t.accent, onSecondaryContainer = t.onAccent,
        tertiary = t.ink, onTertiary = t.paper,
        background = t.paper, onBackground = t.ink,
        surface = t.paper, onSurface = t.ink,
        surfaceVariant = t.panelRaised, onSurfaceVariant = t.muted,
        surfaceTint = t.paper,
        inverseSurface = t.inverse, inverseOnSurface = t.onInverse,
        error = t.negative, onError = t.paper,
        outline = t.ink, outlineVariant = t.hairline,
        scrim = t.scrim,
        surfaceBright = t.panel, surfaceDim = t.panelSunken,
        surfaceContainer = t.panel, surfaceContainerHigh = t.panelRaised,
        surfaceContainerHighest = t.panelHighest,
        surfaceContainerLow = t.panelSunken, surfaceContainerLowest = t.panel,
    )
}

/** Restrained corners to match the ledger feel. */
private val LedgerShapes = Shapes(
    extraSmall = RoundedCornerShape(FloplineTokens.Radius.inner),
    small = RoundedCornerShape(FloplineTokens.Radius.control),
    medium = RoundedCornerShape(FloplineTokens.Radius.control),
    large = RoundedCornerShape(FloplineTokens.Radius.sheet),
    extraLarge = RoundedCornerShape(FloplineTokens.Radius.sheet),
)

/** Mono family for values/figures; shared across the app and previews. */
val LocalMonoFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Monospace }

/** Inter family for prose/chrome; shared across the app and previews. */
val LocalInterFamily = staticCompositionLocalOf<FontFamily> { FontFamily.Default }

/** Largest font scale text is allowed to reach; the default cap of [capScale]. */
const val FIGURE_MAX_SCALE = 1.3f

/** Inter (prose) weights, static fonts, no fake bold. */
@Composable
private fun interFamily(): FontFamily = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_semibold, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_semibold, FontWeight.Bold),
)

/** JetBrains Mono (values/figures) weights, static fonts, no fake bold. */
@Composable
private fun monoFamily(): FontFamily = FontFamily(
    Font(Res.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(Res.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(Res.font.jetbrains_mono_bold, FontWeight.SemiBold),
    Font(Res.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Build a TextStyle from the FloplineTokens type scale, color resolved at use site. */
private fun style(spec: TypeSpec, inter: FontFamily, mono: FontFamily): TextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = spec.size.sp,
    fontWeight = FontWeight(spec.weight),
    fontFamily = if (spec.mono) mono else inter,
    fontFeatureSettings = if (spec.tnum) "tnum" else null,
    letterSpacing = spec.trackingEm.em,
    lineHeight = spec.lineHeight.sp,
)

/**
 * The display styles and labelSmall keep Material sizes and only swap the family. labelMedium
 * reuses the bodySm spec at SemiBold weight.
 */
private fun materialTypography(inter: FontFamily, mono: FontFamily): Typography {
    val t = FloplineTokens.Type
    // Default Typography is the source for the slots the token scale does not define.
    val b = Typography()
    return Typography(
        displayLarge = b.displayLarge.copy(fontFamily = inter),
        displayMedium = b.displayMedium.copy(fontFamily = inter),
        displaySmall = b.displaySmall.copy(fontFamily = inter),
        headlineLarge = style(t.figureLg, inter, mono),
        headlineMedium = style(t.titleXl, inter, mono),
        headlineSmall = style(t.figureMd, inter, mono),
        titleLarge = style(t.titleLg, inter, mono),
        titleMedium = style(t.titleMd, inter, mono),
        titleSmall = style(t.titleSm, inter, mono),
        bodyLarge = style(t.bodyLg, inter, mono),
        bodyMedium = style(t.bodyMd, inter, mono),
        bodySmall = style(t.bodySm, inter, mono),
        labelLarge = style(t.labelLg, inter, mono),
        labelMedium = style(t.bodySm, inter, mono).copy(fontWeight = FontWeight.SemiBold),
        labelSmall = b.labelSmall.copy(fontFamily = inter),
    )
}

/**
 * Cap text growth: when the system font scale exceeds [max], font size (and an sp line height)
 * are scaled down so the rendered text stays at [max]. Below the cap the style is unchanged.
 */
@Composable
fun TextStyle.capScale(max: Float = FIGURE_MAX_SCALE): TextStyle {
    // For example, scale 2.0 with max 1.3 gives k = 0.65, so 16sp becomes 10.4sp and renders like
    // 16sp at 1.3.
    val scale = LocalDensity.current.fontScale
    if (scale <= max) return this
    val k = max / scale
    // Em line heights already follow the font size, and unspecified ones have nothing to scale, so
    // only sp line heights are multiplied.
    return copy(
        fontSize = fontSize * k,
        lineHeight = if (lineHeight.isSp) lineHeight * k else lineHeight,
    )
}

/** Resolve the System/Light/Dark theme preference to a dark flag. */
@Composable
fun ThemeMode.isDark(): Boolean = when (this) {
    // SYSTEM follows the current platform dark-mode setting, while LIGHT and DARK ignore it.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

@Composable
fun PokerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Font from compose resources is composable, so both families must be built inside composition
    // rather than as top-level values.
    val inter = interFamily()
    val mono = monoFamily()
    val tokens = if (darkTheme) FloplineTokens.dark else FloplineTokens.light
    MaterialTheme(
        colorScheme = scheme(tokens, darkTheme),
        shapes = LedgerShapes,
        typography = materialTypography(inter, mono),
    ) {
        // LocalPokerColors is built from the same tokens and dark flag as the Material scheme, so
        // domain colors never disagree with the MD3 slots. These locals are static, so a change
        // recomposes the whole subtree.
        CompositionLocalProvider(
            LocalPokerColors provides PokerColors(tokens, darkTheme),
            LocalMonoFamily provides mono,
            LocalInterFamily provides inter,
            content = content,
        )
    }
}

/** Convert a fixed dp size to sp using the live density, so it ignores the font scale. */
@Composable
fun fixedSp(size: Dp): TextUnit {
    // toSp divides by fontScale, which the renderer multiplies back. So 14.dp at scale 1.5 becomes
    // about 9.33sp and still draws at 14dp.
    val density = LocalDensity.current
    return with(density) { size.toSp() }
}

/** Monospace value style with tabular numerals and no extra tracking. */
@Composable
fun TextStyle.mono(): TextStyle = this.copy(
    fontFamily = LocalMonoFamily.current,
    fontFeatureSettings = "tnum",
    letterSpacing = 0.sp,
)

/** The ledger figure idiom: SemiBold weight, tabular numerals, slightly tighter tracking. */
fun TextStyle.figures(): TextStyle = copy(
    fontWeight = FontWeight.SemiBold,
    fontFeatureSettings = "tnum",
    letterSpacing = (-0.5).sp,
)

/** Section label: the FloplineType section label style in onSurfaceVariant. */
@Composable
fun sectionLabelStyle(): TextStyle =
    FloplineType.sectionLabel.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
