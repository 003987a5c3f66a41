/*
 * UI tests for the device-linking sheet. The sheet's LinkViewModel gets a LinkService lambda that
 * maps a request path and JSON body to a status code and response body. Because these lambdas
 * record the path or branch on it, the tests can check which endpoints the sheet called and in
 * what order. Account is a paid TestBillingStore that also records the user id a successful claim
 * passes to adopt. Before each next step, the tests wait for busy to clear, because only one
 * request runs at a time.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.LinkService
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.ui.theme.PokerTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LinkSheetTest {
    /** The store of a signed-in buyer, as the link sheet asks it. */
    private class Account : BillingStore by TestBillingStore(paid = true) {
        /**
         * Holds the id last passed to adopt, so a test can check what a successful claim handed
         * over.
         */
        var adopted: String? = null
        override suspend fun shareableUserId() = "user-1"
        override suspend fun adopt(appUserId: String): Boolean { adopted = appUserId; return true }
    }

    /**
     * Hosts the link sheet alone, in a light theme.
     */
    private fun ComposeUiTest.sheet(vm: LinkViewModel) = setContent { PokerTheme(darkTheme = false) { LinkSheet(vm) } }

    private fun ComposeUiTest.enter(code: String) {
        // Targets the node under link-field that accepts text input, then submits.
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("link-field"))).performTextInput(code)
        onNodeWithTag("link-submit").performClick()
    }

    /** Waits for the problem line, and for the request behind it to end (one runs at a time). */
    private fun ComposeUiTest.waitForProblem(vm: LinkViewModel, text: String) = waitUntil(timeoutMillis = 5_000) {
        // Both conditions are required: the problem text showing alone could pass while the
        // request behind it is still busy.
        !vm.state.value.busy && onAllNodes(hasTestTag("link-problem") and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun eachStepOfTheSheetReportsARefusingService() = runComposeUiTest {
        val paths = mutableListOf<String>()
        // Every path is recorded before refusingWorker answers it with a 403.
        val vm = LinkViewModel(Account(), InMemoryStore(), LinkService { path, json -> paths += path; refusingWorker(path, json) }, "Test PC", "linux")
        sheet(vm)
        vm.open()
        // Opening the sheet makes the device-list request. The test waits for it to finish.
        waitUntil(timeoutMillis = 5_000) { paths.isNotEmpty() && !vm.state.value.busy }
        onNodeWithTag("link-enter").performClick()
        // Not a code at all: turned away here, without asking the service.
        enter("ab1")
        // "ab1" fails the format check inside the sheet, so only the earlier devices request
        // appears in paths.
        waitForProblem(vm, "Code not recognised.")
        assertEquals(listOf("/v1/devices"), paths)
        onNodeWithTag("link-back").performClick()
        onNodeWithTag("link-enter").performClick()
        // A code in the right format is sent to the claim endpoint. The 403 reply shows up as a
        // failure.
        enter("abcd-2345")
        waitForProblem(vm, "Linking failed.")
        onNodeWithTag("link-back").performClick()
        // The show-code step calls the start endpoint, which is also refused.
        onNodeWithTag("link-show").performClick()
        waitForProblem(vm, "Linking failed.")
        // Order matters here: devices on open, then claim, then start.
        assertEquals(listOf("/v1/devices", "/v1/link/claim", "/v1/link/start"), paths)
    }

    @Test
    fun aConnectTurnedAwayAtTheDeviceLimitGoesThroughOnceOneIsRemoved() = runComposeUiTest {
        // The device list returned with the limit error, two entries long.
        val devices = """[{"id":"a","name":"Mac mini","platform":"mac"},{"id":"b","name":"Phone","platform":"ios"}]"""
        var removed = false
        val service = LinkService { path, _ ->
            when {
                // A removal flips removed and answers with the single remaining device.
                path == "/v1/devices/remove" -> { removed = true; 200 to """{"devices":[{"id":"b","name":"Phone","platform":"ios"}]}""" }
                // Until a device is removed, a claim gets a 409 device_limit error carrying the
                // device list.
                path == "/v1/link/claim" && !removed -> 409 to """{"error":"device_limit","devices":$devices}"""
                // After the removal, the claim succeeds with the account id to adopt.
                path == "/v1/link/claim" -> 200 to """{"appUserId":"user-9"}"""
                else -> 403 to "{}"
            }
        }
        val account = Account()
        val vm = LinkViewModel(account, InMemoryStore(), service, "Test PC", "linux")
        sheet(vm)
        // The sheet opens directly on the code-entry step.
        vm.open(LinkStep.ENTER)
        waitUntil(timeoutMillis = 5_000) { !vm.state.value.busy }
        // An uppercase code with no dash is accepted as well.
        enter("ABCD2345")
        waitForProblem(vm, "Pro is already on 5 devices.")
        // The device rows shown come from the devices array in the 409 body.
        assertEquals(2, onAllNodesWithTag("link-device").fetchSemanticsNodes().size)
        onAllNodesWithTag("link-remove")[0].performClick()
        // After a removal, the list is rebuilt from the remove response, which here holds one
        // device.
        waitUntil(timeoutMillis = 5_000) { !vm.state.value.busy && onAllNodesWithTag("link-device").fetchSemanticsNodes().size == 1 }
        // Submitting again sends a new claim, which now succeeds.
        onNodeWithTag("link-submit").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("link-connected").fetchSemanticsNodes().isNotEmpty() }
        // The appUserId from the claim response reaches the store through adopt.
        assertEquals("user-9", account.adopted)
    }
}
