/*
 * Parses and writes JSON text by recursive descent. parse wraps the text in a Reader whose one pos
 * is shared by every reading method: value skips whitespace, looks at the next character and hands
 * off to obj, list, string, word or number, which consume their characters and call value again
 * for nested items. After the top value only whitespace may remain; quote works on its own.
 */
package com.selrefen.pokercalc.billing

/**
 * The little JSON the licence worker speaks. [parse] gives maps, lists, strings, Doubles,
 * Booleans and null, and throws on anything malformed; [quote] writes a string literal.
 */
object MiniJson {

    fun quote(s: String): String = buildString {
        append('"')
        s.forEach { c ->
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        // A value followed by more text, such as "1 2", fails here instead of returning 1.
        require(reader.done) { "Trailing text at ${reader.pos}" }
        return value
    }

    private class Reader(val text: String) {
        var pos = 0
        val done: Boolean get() = pos >= text.length

        fun skipSpace() {
            while (!done && text[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            skipSpace()
            require(!done) { "Unexpected end" }
            return when (text[pos]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun expect(c: Char) {
            skipSpace()
            require(!done && text[pos] == c) { "Expected '$c' at $pos" }
            pos++
        }

        private fun next(c: Char): Boolean {
            skipSpace()
            if (!done && text[pos] == c) { pos++; return true }
            return false
        }

        private fun obj(): Map<String, Any?> {
            expect('{')
            val map = LinkedHashMap<String, Any?>()
            // After the early return for {}, a repeated key keeps its first place in the map but
            // takes the last value.
            if (next('}')) return map
            do {
                skipSpace()
                val key = string()
                expect(':')
                map[key] = value()
            } while (next(','))
            expect('}')
            return map
        }

        private fun list(): List<Any?> {
            expect('[')
            val list = ArrayList<Any?>()
            if (next(']')) return list
            do list.add(value()) while (next(','))
            expect(']')
            return list
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(!done) { "Unterminated string" }
                val c = text[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        require(!done) { "Unterminated string" }
                        // Unknown escapes keep the character after the backslash, so \/ gives /.
                        when (val e = text[pos++]) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> {
                                require(pos + 4 <= text.length) { "Bad escape" }
                                out.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun word(word: String, value: Any?): Any? {
            // Only the first letter chose this branch, so "nul" or "fals" fails here.
            require(text.startsWith(word, pos)) { "Bad literal at $pos" }
            pos += word.length
            return value
        }

        private fun number(): Double {
            val start = pos
            while (!done && (text[pos].isDigit() || text[pos] in "+-.eE")) pos++
            return text.substring(start, pos).toDouble()
        }
    }
}
