package com.selrefen.pokercalc.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/** Lightweight toast emitter. [ToastHost] consumes the flow. */
object Toasts {
    internal val current = MutableStateFlow<Message?>(null)
    fun show(text: String) { current.value = Message(text) }

    /**
     * Compared by identity, so repeating the same text makes a new message that restarts the
     * timer.
     */
    class Message(val text: String)
}
