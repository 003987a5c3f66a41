package com.selrefen.pokercalc.billing

/**
 * The answer from linking, mapped from the server's HTTP status and body.
 */
sealed interface LinkAnswer<out T> {
    data class Ok<T>(val value: T) : LinkAnswer<T>
    data object UnknownCode : LinkAnswer<Nothing>
    data class DeviceLimit(val devices: List<LinkedDevice>) : LinkAnswer<Nothing>
    /**
     * Only when the server was not reached; Failed covers every other problem.
     */
    data object Offline : LinkAnswer<Nothing>
    data object Failed : LinkAnswer<Nothing>
}
