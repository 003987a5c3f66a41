/*
 * Top-level tabs a StoreScene token can select; EQUITY is the default.
 */
package com.selrefen.pokercalc.ui.equity

enum class StoreTab { EQUITY, POT_ODDS, SETTINGS }
