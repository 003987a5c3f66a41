package com.selrefen.pokercalc.engine

/** Parses a card string such as "Ah Kd 9c" (whitespace and commas are ignored). */
fun parseCards(text: String): List<Card> {
    // With separators removed, "AhKd" and "Ah, Kd" parse the same way.
    val compact = text.filterNot { it.isWhitespace() || it == ',' }
    require(compact.length % 2 == 0) { "Odd number of characters in '$text'" }
    return compact.chunked(2).map(Card.Companion::parse)
}
