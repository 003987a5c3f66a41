/*
 * Exposes one named text style per type token and rebuilds it on every read by passing the token
 * together with the inter and mono families to style. No style is cached. Each getter reads the
 * families provided at that point in the composition, so a subtree that provides different
 * families gets styles built from them.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Text styles built from [FloplineTokens.Type].
 * Each getter is @Composable because the font families are exposed via
 * CompositionLocal (LocalInterFamily/LocalMonoFamily), which must be read
 * inside a composable.
 */
object FloplineType {
    /**
     * A short alias keeps the many getters below compact.
     */
    private val t = FloplineTokens.Type

    /**
     * These getters take no parameters. Each access reads the current provided value, so it only
     * works inside a composable.
     */
    private val inter: FontFamily @Composable get() = LocalInterFamily.current
    private val mono: FontFamily @Composable get() = LocalMonoFamily.current

    val titleXl: TextStyle @Composable get() = style(t.titleXl, inter, mono)
    val titleLg: TextStyle @Composable get() = style(t.titleLg, inter, mono)
    val titleMd: TextStyle @Composable get() = style(t.titleMd, inter, mono)
    val titleSm: TextStyle @Composable get() = style(t.titleSm, inter, mono)
    val bodyLg:  TextStyle @Composable get() = style(t.bodyLg, inter, mono)
    val bodyMd:  TextStyle @Composable get() = style(t.bodyMd, inter, mono)
    val bodySm:  TextStyle @Composable get() = style(t.bodySm, inter, mono)
    val labelLg: TextStyle @Composable get() = style(t.labelLg, inter, mono)
    val labelMd: TextStyle @Composable get() = style(t.labelMd, inter, mono)

    /**
     * These names differ from their tokens (labelSection, labelBadge). Renaming either token means
     * editing this mapping too.
     */
    val sectionLabel: TextStyle @Composable get() = style(t.labelSection, inter, mono)
    val badge: TextStyle        @Composable get() = style(t.labelBadge, inter, mono)

    /**
     * Only figureXl and figureLg pass their built style through capScale. figureMd and figureSm
     * return the style as built.
     */
    val figureXl: TextStyle
        @Composable
        get() {
            return capScale(style(t.figureXl, inter, mono))
        }

    val figureLg: TextStyle
        @Composable
        get() {
            return capScale(style(t.figureLg, inter, mono))
        }

    val figureMd: TextStyle
        @Composable
        get() {
            return style(t.figureMd, inter, mono)
        }

    val figureSm: TextStyle
        @Composable
        get() {
            return style(t.figureSm, inter, mono)
        }

    /**
     * The mono styles also hand both families to style. Which family applies is left to style and
     * the token, not chosen here.
     */
    val monoField: TextStyle @Composable get() = style(t.monoField, inter, mono)
    val monoLg:    TextStyle @Composable get() = style(t.monoLg, inter, mono)
    val monoMd:    TextStyle @Composable get() = style(t.monoMd, inter, mono)
    val monoSm:    TextStyle @Composable get() = style(t.monoSm, inter, mono)
}
