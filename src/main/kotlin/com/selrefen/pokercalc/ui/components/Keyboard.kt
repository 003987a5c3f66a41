package com.selrefen.pokercalc.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

// Default tracker used when no other one is provided.
private val sharedTracker = FocusedFieldTracker()

/** Screen-wide source of truth for "which field is focused and where". */
val LocalFocusedField: ProvidableCompositionLocal<FocusedFieldTracker> = staticCompositionLocalOf { sharedTracker }

/**
 * Marks an input field and keeps [FocusedFieldTracker] in sync (focus + on-screen bounds, kept
 * current on layout changes).
 */
fun Modifier.keyboardField(): Modifier = composed {
    val state = LocalFocusedField.current
    // Stable per-composition identity of this field.
    val owner = remember { FieldState() }

    // If this field leaves composition while focused, clear the shared entry so a stale rect
    // can't linger. The identity check avoids clobbering a field that has already taken ownership.
    DisposableEffect(state) {
        onDispose {
            if (state.owner === owner) {
                state.owner = null
                state.bounds = null
            }
        }
    }

    this
        .onGloballyPositioned { coords ->
            owner.coordinates = coords
            // Keep a focused field's bounds fresh on any layout change (e.g. a scroll).
            if (owner.focused) {
                state.bounds = coords.boundsInWindow()
            }
        }
        .onFocusChanged { focusState ->
            owner.focused = focusState.isFocused
            if (focusState.isFocused) {
                state.owner = owner
                // Coordinates are null if focus arrives before the first layout. Bounds then stay
                // null until the next positioning pass, which fills them because focused is
                // already true.
                state.bounds = owner.coordinates?.boundsInWindow()
            } else if (state.owner === owner) {
                // Clear only when this field is the owner, so a late blur cannot erase an entry
                // another field has just taken.
                state.owner = null
                state.bounds = null
            }
        }
        // On the desktop the text comes in separate key-typed events, so the key-down of a typing
        // key is kept here rather than reaching the window shortcuts (0-9 set the brush weight).
        .onKeyEvent {
            it.type == KeyEventType.KeyDown && it.utf16CodePoint >= ' '.code &&
                !it.isCtrlPressed && !it.isAltPressed && !it.isMetaPressed
        }
        // A key-typed event of a shortcut (Ctrl+6 switches the bench tab) still comes after its
        // key-down, so a character typed with Ctrl (not AltGr's Ctrl+Alt) or Meta is dropped.
        .onPreviewKeyEvent { it.type == KeyEventType.Unknown && (it.isCtrlPressed && !it.isAltPressed || it.isMetaPressed) }
}

/**
 * Dismisses focus when a touch lands outside the focused field's bounds. The pointer watch is
 * keyed on the shared tracker, not the FocusManager.
 */
fun Modifier.dismissKeyboardOnOutsideTouch(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val state = LocalFocusedField.current
    // Field rects are in window coordinates while pointer events are in this node's local
    // coordinates, so the touch is converted into window space before the containment test.
    val coordsRef = remember { arrayOfNulls<LayoutCoordinates>(1) }

    this
        .onGloballyPositioned { coordsRef[0] = it }
        .pointerInput(state) {
            awaitEachGesture {
                // Initial pass: see the touch before children without consuming it, so other
                // gestures still reach their targets.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // No focused field means nothing to dismiss, so the gesture ends without reading
                // the touch.
                val bounds = state.bounds ?: return@awaitEachGesture
                val coords = coordsRef[0]
                // Before the first layout or after detaching there are no usable coordinates, so
                // the touch is ignored instead of tested against a wrong origin.
                if (coords == null || !coords.isAttached) return@awaitEachGesture
                // If this node sits at window offset (0, 200), a local touch at (50, 30) becomes
                // (50, 230).
                val touchInWindow = coords.localToWindow(down.position)
                if (!bounds.contains(touchInWindow)) {
                    // The touch is never consumed, so whatever was tapped still gets it after
                    // focus clears.
                    focusManager.clearFocus()
                }
            }
        }
}

/** Keyboard options with the given keyboard type and a "Done" action. */
fun doneKeyboardOptions(keyboardType: KeyboardType = KeyboardType.Unspecified): KeyboardOptions =
    KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done)

/** "Done" action that clears focus, which closes the IME. */
@Composable
fun rememberDoneKeyboardActions(): KeyboardActions {
    val focusManager = LocalFocusManager.current
    // Keyed on the focus manager so the action never keeps a replaced one.
    return remember(focusManager) {
        KeyboardActions(onDone = { focusManager.clearFocus() })
    }
}
