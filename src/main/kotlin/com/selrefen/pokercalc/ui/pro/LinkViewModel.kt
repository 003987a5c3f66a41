/*
 * Drives the device-linking dialog and exposes one UI state flow. The network actions (loading
 * devices, showing a code, submitting a code, removing a device) all go through work. work sets
 * busy, launches the block in viewModelScope and clears busy when it ends. Each service answer
 * becomes a new step, a device list or a LinkProblem, and a successful start or claim reloads the
 * device list. When no service is configured, these actions return without doing anything.
 */
package com.selrefen.pokercalc.ui.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.DeviceIdentity
import com.selrefen.pokercalc.billing.LinkAnswer
import com.selrefen.pokercalc.billing.LinkService
import com.selrefen.pokercalc.billing.Linking
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.telemetry.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LinkViewModel(
    private val store: BillingStore,
    private val kv: KeyValueStore,
    private val service: LinkService? = Linking.service,
    private val deviceName: String = Linking.name,
    private val platform: String = Linking.platform,
    private val onAdopted: () -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(LinkUiState())
    val state: StateFlow<LinkUiState> = _state.asStateFlow()

    val available: Boolean get() = service != null
    // The identity is rebuilt on each read, so the device id is fetched from kv every time.
    private val me: DeviceIdentity get() = DeviceIdentity(LinkService.deviceId(kv), deviceName, platform)

    fun open(step: LinkStep = LinkStep.MENU) {
        // Replacing the whole state drops any earlier code, problem or device lists. The load that
        // follows is skipped if a request is already busy.
        _state.value = LinkUiState(open = true, step = step, thisDeviceId = me.id)
        loadDevices()
    }

    fun close() = _state.update { it.copy(open = false) }

    fun back() = _state.update { it.copy(step = LinkStep.MENU, code = null, problem = null) }
    fun enterCode() = _state.update { it.copy(step = LinkStep.ENTER, problem = null) }

    fun showCode() {
        val svc = service ?: return
        work {
            // Without a shareable user id this reports FAILED and makes no service call.
            val id = store.shareableUserId() ?: run { fail(LinkProblem.FAILED); return@work }
            when (val a = svc.start(id, me)) {
                is LinkAnswer.Ok -> {
                    Telemetry.event("link_code_shown")
                    _state.update { it.copy(step = LinkStep.SHOW, code = a.value, problem = null) }
                    // This runs inside the same work block, so busy stays set until the device
                    // list reply arrives.
                    refreshDevices(id)
                }
                is LinkAnswer.DeviceLimit ->
                    _state.update { it.copy(problem = LinkProblem.DEVICE_LIMIT, limitDevices = a.devices) }
                else -> fail(problem(a))
            }
        }
    }

    fun submit(text: String) {
        val svc = service ?: return
        work {
            // A null result means the text cannot be a code, so UNKNOWN_CODE is shown without a
            // network call.
            val code = LinkService.normalise(text)
            if (code == null) { fail(LinkProblem.UNKNOWN_CODE); return@work }
            when (val a = svc.claim(code, me)) {
                is LinkAnswer.Ok -> {
                    // adopt must succeed before CONNECTED is shown and onAdopted fires. A false
                    // result keeps the current step and reports FAILED.
                    if (!store.adopt(a.value)) { fail(LinkProblem.FAILED); return@work }
                    Telemetry.event("link_connected")
                    _state.update { it.copy(step = LinkStep.CONNECTED, problem = null) }
                    onAdopted()
                    refreshDevices(a.value)
                }
                is LinkAnswer.DeviceLimit ->
                    _state.update { it.copy(problem = LinkProblem.DEVICE_LIMIT, limitDevices = a.devices) }
                else -> fail(problem(a))
            }
        }
    }

    fun remove(deviceId: String) {
        val svc = service ?: return
        work {
            // With no shareable user id the removal quietly does nothing.
            val id = store.shareableUserId() ?: return@work
            when (val a = svc.remove(id, me, deviceId)) {
                is LinkAnswer.Ok -> _state.update {
                    // The removed device is also dropped from limitDevices, so the device-limit
                    // list matches the server list.
                    it.copy(
                        problem = null,
                        devices = a.value,
                        limitDevices = it.limitDevices.filterNot { d -> d.id == deviceId },
                    )
                }
                else -> fail(problem(a))
            }
        }
    }

    private fun loadDevices() = work { store.shareableUserId()?.let { refreshDevices(it) } }

    private suspend fun refreshDevices(appUserId: String) {
        val svc = service ?: return
        // A null answer or any non-Ok answer leaves the current devices untouched and sets no
        // problem.
        when (val a = svc.devices(appUserId, me) ?: return) {
            is LinkAnswer.Ok -> _state.update { it.copy(devices = a.value) }
            else -> {}
        }
    }

    // For example, Offline maps to OFFLINE, and any answer not listed here becomes FAILED.
    private fun problem(a: LinkAnswer<*>): LinkProblem = when (a) {
        LinkAnswer.Offline -> LinkProblem.OFFLINE
        LinkAnswer.UnknownCode -> LinkProblem.UNKNOWN_CODE
        is LinkAnswer.DeviceLimit -> LinkProblem.DEVICE_LIMIT
        else -> LinkProblem.FAILED
    }

    private fun fail(problem: LinkProblem) = _state.update { it.copy(problem = problem) }

    // Runs one linking request at a time, keeping the busy flag set while it is in flight.
    private fun work(block: suspend () -> Unit) {
        // A call made while busy is dropped rather than queued, so a double tap on submit sends
        // only one claim.
        if (service == null || _state.value.busy) return
        _state.update { it.copy(busy = true) }
        // finally clears busy even when the block throws or the scope is cancelled.
        viewModelScope.launch { try { block() } finally { _state.update { it.copy(busy = false) } } }
    }
}
