/*
 * Loops without end, copying the keyboard modifiers of every press event into slot 0 of the shared
 * array, overwriting the previous press.
 */
package com.selrefen.pokercalc.ui.range

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

internal suspend fun AwaitPointerEventScope.trackPressKeys(
    pressKeys: Array<PointerKeyboardModifiers>,
) {
    while (true) {
        // The Initial pass delivers each event here before handlers listening in the Main pass.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press) pressKeys[0] = e.keyboardModifiers
    }
}
