package com.selrefen.pokercalc.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.selrefen.pokercalc.App
import com.selrefen.pokercalc.desktop.DesktopPlatform
import com.selrefen.pokercalc.ui.AppCommand
import com.selrefen.pokercalc.ui.AppCommands
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The menu items and window keys send [AppCommand]s; the app's handler acts on each. */
@OptIn(ExperimentalTestApi::class)
class AppCommandsTest {
    private val owner = object : ViewModelStoreOwner, LifecycleOwner {
        override val viewModelStore = ViewModelStore()
        val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun menuCommandsReachTheirHandlers() = runComposeUiTest {
        val dir = Files.createTempDirectory("pokercalc-app").toFile()
        // introSeen, so the intro dialog stays closed.
        dir.resolve("settings.properties").writeText("introSeen=1\n")
        DesktopPlatform.install("1.0.0", debug = true, launchOverrides = mapOf("dataDir" to dir.path))
        setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner, LocalLifecycleOwner provides owner) { App() }
        }
        waitForIdle()
        // The one the app made: a provider returns the stored view model of that class.
        val vm = ViewModelProvider.create(owner)[EquityViewModel::class]
        vm.addPlayer()
        assertEquals(3, vm.state.value.players.size)

        fun send(command: AppCommand) {
            AppCommands.send(command)
            waitForIdle()
        }
        send(AppCommand.NEW_SPOT)
        assertEquals(2, vm.state.value.players.size)
        send(AppCommand.UNDO)
        assertEquals(3, vm.state.value.players.size)
        send(AppCommand.SHOW_SPOTS)
        assertTrue(vm.state.value.spotsOpen)
        send(AppCommand.SHOW_CALCULATOR)
        assertFalse(vm.state.value.spotsOpen)
        // The window keys need no focused field: Ctrl+Z undoes from the layout itself.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(2, vm.state.value.players.size)
        // Settings takes the hand rankings command.
        send(AppCommand.RULES)
        onNodeWithTag("rules").assertExists()
        // Each command was taken, so the same one can come again.
        assertNull(AppCommands.pending.value)
    }
}
