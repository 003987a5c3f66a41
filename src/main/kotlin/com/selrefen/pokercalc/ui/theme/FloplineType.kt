/*
 * Maps each typography role to a Compose TextStyle by passing its FloplineTokens.Type token,
 * together with the Inter and mono families read from composition locals, to the private style
 * helper. Every getter is @Composable, so it can only be read during composition, and each read
 * calls style again against the families currently provided. Only figureXl and figureLg are
 * further passed through capScale.
 */
package com.selrefen.pokercalc.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Named type helpers. Each role resolves its [FloplineTokens.Type] token
 * against the current [LocalInterFamily] and [LocalMonoFamily].
 */
object FloplineType {

    private val t = FloplineTokens.Type

    /**
     * Reading the composition local on each access means a nested provider of LocalInterFamily or
     * LocalMonoFamily changes the family for styles read below it.
     */
    private val inter: FontFamily
        @Composable get() = LocalInterFamily.current

    private val mono: FontFamily
        @Composable get() = LocalMonoFamily.current

    // ── Text ────────────────────────────────────────────────────────────────
    val titleXl: TextStyle @Composable get() = style(t.titleXl, inter, mono)
    val titleLg: TextStyle @Composable get() = style(t.titleLg, inter, mono)
    val titleMd: TextStyle @Composable get() = style(t.titleMd, inter, mono)
    val titleSm: TextStyle @Composable get() = style(t.titleSm, inter, mono)
    val bodyLg:  TextStyle @Composable get() = style(t.bodyLg,  inter, mono)
    val bodyMd:  TextStyle @Composable get() = style(t.bodyMd,  inter, mono)
    val bodySm:  TextStyle @Composable get() = style(t.bodySm,  inter, mono)
    val labelLg:   TextStyle @Composable get() = style(t.labelLg,   inter, mono)
    val labelMd:   TextStyle @Composable get() = style(t.labelMd,   inter, mono)
    val sectionLabel: TextStyle @Composable get() = style(t.labelSection, inter, mono)
    val badge:        TextStyle @Composable get() = style(t.labelBadge,   inter, mono)

    // ── Figures ─────────────────────────────────────────────────────────────
    val figureXl: TextStyle @Composable get() = style(t.figureXl, inter, mono).capScale()
    val figureLg: TextStyle @Composable get() = style(t.figureLg, inter, mono).capScale()
    /**
     * Unlike the two larger figure roles, medium and small figures skip capScale.
     */
    val figureMd: TextStyle @Composable get() = style(t.figureMd, inter, mono)
    val figureSm: TextStyle @Composable get() = style(t.figureSm, inter, mono)

    // ── Mono ────────────────────────────────────────────────────────────────
    val monoField: TextStyle @Composable get() = style(t.monoField, inter, mono)
    /**
     * Mono roles are handed both families like every other role, so this object leaves the choice
     * of family to style.
     */
    val monoLg:    TextStyle @Composable get() = style(t.monoLg,    inter, mono)
    val monoMd:    TextStyle @Composable get() = style(t.monoMd,    inter, mono)
    val monoSm:    TextStyle @Composable get() = style(t.monoSm,    inter, mono)
}
