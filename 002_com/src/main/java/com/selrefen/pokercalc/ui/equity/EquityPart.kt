/*
 * Plain enum with three constants and no members or behaviour.
 */
package com.selrefen.pokercalc.ui.equity

internal enum class EquityPart { ALL, INPUTS, TOOLS }
