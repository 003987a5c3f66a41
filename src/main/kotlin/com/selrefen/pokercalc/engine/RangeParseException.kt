package com.selrefen.pokercalc.engine

/** A token in a range list couldn't be parsed. Carries the offending token. */
class RangeParseException(val token: String, message: String) : IllegalArgumentException(message)
