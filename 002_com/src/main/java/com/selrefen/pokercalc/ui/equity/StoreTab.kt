/*
 * These are the tabs a StoreScene can select. Parse maps the equity, potodds and settings tokens
 * to them.
 */
package com.selrefen.pokercalc.ui.equity

enum class StoreTab { EQUITY, POT_ODDS, SETTINGS }
