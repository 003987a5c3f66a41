package com.selrefen.pokercalc.ui.components

/** Plain-text file I/O. */
interface TextFiles {
    /** Saves [text] under [name]. */
    fun save(name: String, text: String)

    /** Returns the opened file's text, or null. */
    fun open(): String?
}
