package com.selrefen.pokercalc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Defaults to false, so touch strings and sizes apply unless a provider sets true. Being static,
 * changing it recomposes the whole provided subtree.
 */
val LocalPointerUi = staticCompositionLocalOf { false }

/**
 * String resource matched to the input device: [touch] on touch UIs, [pointer]
 * on pointer UIs.
 */
@Composable
fun pointerAwareString(touch: StringResource, pointer: StringResource): String =
    stringResource(if (LocalPointerUi.current) pointer else touch)

/**
 * Fires [action] on a secondary (right) button press, consuming the event's changes.
 */
fun Modifier.onSecondaryClick(action: () -> Unit): Modifier =
    pointerInput(action) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the press before child handlers, so consuming it stops
                // them from also reacting.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    event.changes.forEach { it.consume() }
                    action()
                }
            }
        }
    }
