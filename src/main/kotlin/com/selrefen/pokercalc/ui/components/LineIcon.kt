/*
 * Lists eleven line icon kinds as enum constants.
 */
package com.selrefen.pokercalc.ui.components

enum class LineIcon {
    CLOSE, ADD, BACK, UNDO, SHARE, BOOKMARK, SETTINGS, CHEVRON, INFO, LOCK, CHECK
}
