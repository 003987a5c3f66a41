package com.selrefen.pokercalc.ui.equity

import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.ui.range.RangeTags
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.TimeSource

/**
 * The 5 shared quick-slot buttons: each holds one range snapshot
 * (range + tags). The snapshot persists in one preferences key.
 */
object RangeSlots {
    const val COUNT = 5
    const val KEY = "rangeSlots"

    /** The owner's request, consumed by the screen's collect loop. */
    data class Request(val slot: Int, val save: Boolean)

    /**
     * A shared cell for slot requests. [send] ignores a request equal to the
     * last keyboard request if it arrives within 300 ms of it;
     * [sendFromKeyboard] always delivers.
     */
    private var lastKey: Pair<Request, TimeSource.Monotonic.ValueTimeMark>? = null
    internal val pending = MutableStateFlow<Request?>(null)

    fun send(request: Request) {
        val key = lastKey
        // Only keyboard sends set lastKey, so repeated plain sends are never dropped against each
        // other.
        if (key != null && key.first == request &&
            key.second.elapsedNow().inWholeMilliseconds < 300
        ) return
        // StateFlow skips equal values, so re-sending an identical request still pending emits
        // nothing.
        pending.value = request
    }

    fun sendFromKeyboard(request: Request) {
        // Recorded before delivery so that a matching send within 300 ms is dropped.
        lastKey = request to TimeSource.Monotonic.markNow()
        pending.value = request
    }

    /** One "notation<TAB>tags" line per slot; an unfilled slot stays blank. */
    fun encode(slots: List<Pair<HandRange, RangeTags>?>): String =
        slots.joinToString("\n") { slot ->
            slot?.let { (range, tags) -> "${range.toNotation()}\t${tags.encode()}" } ?: ""
        }

    /**
     * Decodes the stored snapshot into exactly [COUNT] slots (null = free):
     * a blank or missing slot line is a free slot.
     */
    fun decode(text: String?): List<Pair<HandRange, RangeTags>?> {
        // Null text becomes a single blank line, so every slot decodes as free.
        val lines = (text ?: "").split('\n')
        return List(COUNT) { slot ->
            val line = lines.getOrElse(slot) { "" }
            if (line.isBlank()) {
                null
            } else {
                // A line that fails to parse is a free slot.
                runCatching {
                    // A line without a tab gives empty tags text, and any parse failure frees the
                    // slot.
                    HandRange.parse(line.substringBefore('\t')) to
                        RangeTags.decode(line.substringAfter('\t', ""))
                }.getOrNull()
            }
        }
    }
}
