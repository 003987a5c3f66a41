package com.selrefen.pokercalc.ui

import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Шина команд приложения: последняя ещё не забранная команда хранится в [pending].
 */
object AppCommands {
    /**
     * Holds at most one command. Reassigning the value already pending emits nothing new, because
     * StateFlow only emits on change.
     */
    private val _pending = MutableStateFlow<AppCommand?>(null)
    val pending: StateFlow<AppCommand?> = _pending

    /** Последняя команда, отправленная через [sendFromKeyboard], и момент её отправки. */
    private var lastKey: Pair<AppCommand, TimeSource.Monotonic.ValueTimeMark>? = null

    fun send(command: AppCommand) {
        // Защита от двойной доставки: повтор команды, только что отправленной через
        // sendFromKeyboard, в пределах DUPLICATE_MILLIS мс проглатывается.
        val last = lastKey
        // Example: after a keyboard UNDO, send(UNDO) 250 ms later is dropped, but at 300 ms it
        // passes. Other commands always pass.
        if (last != null && last.first == command && last.second.elapsedNow().inWholeMilliseconds < DUPLICATE_MILLIS) {
            return
        }
        _pending.value = command
    }

    /**
     * Отправка с клавиатуры. Фиксирует [lastKey] до публикации, чтобы повтор той же
     * команды через [send] был проглочен.
     */
    fun sendFromKeyboard(command: AppCommand) {
        lastKey = command to TimeSource.Monotonic.markNow()
        _pending.value = command
    }

    /**
     * Забрать команду, только если она всё ещё в [pending]: однократное потребление.
     */
    fun take(command: AppCommand): Boolean = _pending.compareAndSet(command, null)

    private const val DUPLICATE_MILLIS = 300
}
