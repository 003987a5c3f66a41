package com.selrefen.pokercalc.desktop

/**
 * Saved window geometry, stored as a comma-separated string via [format]
 * and read back via [parse].
 */
data class WindowBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val maximized: Boolean,
) {
    /**
     * This produces, for example, "10.0,20.0,1280.0,720.0,false", which parse reads back.
     */
    fun format(): String = "$x,$y,$width,$height,$maximized"

    companion object {
        const val MIN_WIDTH = 1200f
        const val MIN_HEIGHT = 640f

        fun parse(value: String?): WindowBounds? {
            if (value == null) return null
            val parts = value.split(',')
            if (parts.size != 5) return null
            // The return inside map exits parse, so any non-numeric field yields null.
            val numbers = parts.take(4).map { it.toFloatOrNull() ?: return null }
            // Sizes below 320x240 are rejected as invalid.
            if (numbers[2] < 320f || numbers[3] < 240f) return null
            // Any flag text other than exactly "true" reads as not maximized.
            return WindowBounds(numbers[0], numbers[1], numbers[2], numbers[3], parts[4] == "true")
        }
    }
}
