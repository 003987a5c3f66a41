/*
 * Enumerates four values, where ALL sits beside three separate parts.
 */
package com.selrefen.pokercalc.ui.equity

enum class EquityPart { ALL, INPUTS, TOOLS, SPOT }
