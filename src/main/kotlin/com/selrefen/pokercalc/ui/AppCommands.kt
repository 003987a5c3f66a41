package com.selrefen.pokercalc.ui

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Broadcast of actions that can be fired from anywhere in the app (menus, keyboard shortcuts). */
object AppCommands {
    private val _pending = MutableStateFlow<AppCommand?>(null)
    val pending: StateFlow<AppCommand?> = _pending

    // The last command sent from the keyboard and when. A [send] of the same command within
    // DUPLICATE_MILLIS of it is dropped as a duplicate; distinct commands pass.
    private var lastKey: Pair<AppCommand, TimeSource.Monotonic.ValueTimeMark>? = null
    private const val DUPLICATE_MILLIS = 300

    /** Sends [command] unless the same one came from the keyboard within the dedupe window. */
    fun send(command: AppCommand) {
        // Only keyboard sends set lastKey. A button send of the same command 120 ms after a key
        // press is dropped; at 300 ms it passes.
        val previous = lastKey
        if (previous != null && previous.first == command &&
            previous.second.elapsedNow().inWholeMilliseconds < DUPLICATE_MILLIS
        ) {
            return
        }
        // StateFlow skips equal values, so repeating an untaken command emits nothing new.
        _pending.value = command
    }

    /** Sends [command] from a key press and remembers it for the dedupe window. */
    fun sendFromKeyboard(command: AppCommand) {
        // Keyboard sends are never dropped; each one restarts the window.
        lastKey = command to TimeSource.Monotonic.markNow()
        _pending.value = command
    }

    /**
     * Clears only if [command] is still pending, so a newer command is not wiped; true means this
     * caller got it.
     */
    fun take(command: AppCommand): Boolean = _pending.compareAndSet(command, null)
}
