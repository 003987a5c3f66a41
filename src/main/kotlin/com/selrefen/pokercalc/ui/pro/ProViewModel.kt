package com.selrefen.pokercalc.ui.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrefen.pokercalc.billing.BillingStore
import com.selrefen.pokercalc.billing.ProAccess
import com.selrefen.pokercalc.billing.ProCache
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.billing.ProOverride
import com.selrefen.pokercalc.billing.ProProducts
import com.selrefen.pokercalc.billing.PurchaseResult
import com.selrefen.pokercalc.billing.StoreSnapshot
import com.selrefen.pokercalc.billing.StoreTrialService
import com.selrefen.pokercalc.billing.TrialRecord
import com.selrefen.pokercalc.billing.TrialService
import com.selrefen.pokercalc.billing.Trials
import com.selrefen.pokercalc.billing.epochMillis
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.telemetry.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the Pro state the screens read: ownership as reported by a
 * [BillingStore], the trial, and the tester override.
 *
 * The last verdict is kept in a [KeyValueStore], so it is known again on the
 * next launch before the store has answered.
 */
class ProViewModel(
    private val store: BillingStore,
    private val kv: KeyValueStore,
    /** Starts and syncs trials; null means no trial is offered. */
    private val trials: TrialService? = Trials.service,
    /** The one clock the trial countdown and the expiry check share, in epoch seconds. */
    private val now: () -> Long = { epochMillis() / 1000L },
) : ViewModel() {

    private var cache = ProCache.decode(kv.getString(KEY))

    private var trial: TrialRecord? = TrialRecord.decode(kv.getString(TRIAL_KEY))

    private var snapshot: StoreSnapshot? = null

    private val _state = MutableStateFlow(ProUiState())

    val state: StateFlow<ProUiState> = _state.asStateFlow()

    private var override: ProOverride? = null

    /** Whether a tester override may be set; see [setTesterMenuAllowed]. */
    private var overrideAllowed = false

    /**
     * Bumped on a purchase or restore, so a store check already in flight
     * cannot overwrite what we just learned with what it read before.
     */
    private var ownershipVersion = 0

    /** The tools used in this sitting; telemetry reports each one once. */
    private val toolsUsed = mutableSetOf<ProFeature>()

    init {
        // Publishes the saved verdict at once, before the store has answered.
        publish()
        refresh()
        // Re-check whenever the store reports a change.
        viewModelScope.launch { store.updates.collect { askStore() } }
    }

    /** Ask the store what is bought. */
    fun refresh() {
        viewModelScope.launch { askStore() }
    }

    private suspend fun askStore() {
        // Tags the answer with the version it left at, so an answer that landed
        // after a purchase of ours arrives already superseded.
        val asked = ownershipVersion
        val answer = store.snapshot()
        // A read that started before a purchase or restore still updates the shown snapshot, but
        // its ownership verdict is not saved over the newer one.
        apply(answer, current = asked == ownershipVersion)
        syncTrial()
        remindTrial()
    }

    /**
     * Push a trial that is not yet synced to the trial service. A null answer
     * leaves the local record in place, so a later check tries again.
     */
    private suspend fun syncTrial() {
        val local = trial ?: return
        if (local.synced || trials == null) return
        // Saved only when the service answers.
        trials.start(local.startedAt)?.let(::saveTrial)
        // Whatever the service says about expiry, the pay gate must see it now.
        publish()
    }

    /**
     * Within the last day of the trial, open the paywall once per trial end.
     */
    private fun remindTrial() {
        val t = trial ?: return
        val daysLeft = t.endsAt - now()
        // The difference is in seconds, like DAY. With endsAt − now = 3,600 the reminder fires. At
        // 0 or less, or above 86,400, it does not. It never fires once Pro is owned.
        if (cache.owned || daysLeft <= 0 || daysLeft > DAY) return
        // Keyed by the end time, so a trial whose end moves gets one more reminder for the new
        // end.
        if (kv.getString(TRIAL_REMINDED_KEY) == t.endsAt.toString()) return
        kv.putString(TRIAL_REMINDED_KEY, t.endsAt.toString())
        Telemetry.event("trial_reminder")
        openPaywall(null, "trial_reminder")
    }

    /**
     * Start the trial. Asks the trial service first; if it gives no answer and
     * the service allows starting offline, a local trial is started instead.
     */
    fun startTrial() = act(ProBusy.TRIAL) {
        val service = trials ?: return@act ProMessage.UNAVAILABLE
        // A trial is started only once. Any existing record, active or not, just yields its status
        // message.
        trial?.let { return@act if (it.active(now())) ProMessage.TRIAL_STARTED else ProMessage.TRIAL_ENDED }
        // If the service gives no answer and cannot start offline, the action ends with no
        // message.
        val granted = service.start(null) ?: if (service.startsOffline) {
            // No answer: start the trial locally.
            TrialRecord.local(now())
        } else return@act null
        saveTrial(granted)
        if (granted.active(now())) {
            Telemetry.event("trial_started", "feature" to source())
            ProMessage.TRIAL_STARTED
        } else ProMessage.TRIAL_ENDED
    }

    private fun saveTrial(trial: TrialRecord) {
        this.trial = trial
        kv.putString(TRIAL_KEY, trial.encode())
    }

    // ── Paywall ──────────────────────────────────────────────────────────────

    /**
     * Open the paywall, optionally for one [feature]. Given a feature it frames
     * that tool; without one it is the ordinary "buy Pro" screen. [source] is
     * what the funnel records when there is no feature to name, which is how
     * "trial_reminder" is told apart from the settings entry.
     */
    fun openPaywall(feature: ProFeature?, source: String = "settings") {
        // A named feature wins over source in the funnel.
        val from = feature?.id ?: source
        Telemetry.event("paywall_shown", "feature" to from)
        _state.update { it.copy(paywallOpen = true, paywallFeature = feature, paywallSource = from, message = null) }
        // Without a snapshot there is no price yet, so the store is asked now.
        if (snapshot == null) refresh()
    }

    fun closePaywall() = _state.update { it.copy(paywallOpen = false, message = null) }

    /**
     * Allow or forbid the tester override. When allowed, the saved override is
     * loaded; when forbidden, it is dropped.
     */
    fun setTesterMenuAllowed(allowed: Boolean) {
        overrideAllowed = allowed
        // Forbidding only clears the in-memory override. The saved value stays in the store and
        // comes back if allowed again.
        override = if (allowed) ProOverride.parse(kv.getString(OVERRIDE_KEY)) else null
        publish()
    }

    /**
     * Set (or clear) the tester override. It is saved across restarts. Ignored
     * unless allowed by [setTesterMenuAllowed].
     */
    fun setTesterOverride(value: ProOverride?) {
        if (!overrideAllowed) return
        override = value
        kv.putString(OVERRIDE_KEY, value?.name.orEmpty())
        publish()
    }

    // ── Money ────────────────────────────────────────────────────────────────

    fun buy() = act(ProBusy.PURCHASE) {
        Telemetry.event("pro_purchase_start", "feature" to source())
        val result = store.purchase(ProProducts.PRO)
        val trial = trial
        Telemetry.event(
            "pro_purchase",
            "result" to result?.name?.lowercase(),
            "feature" to source(),
            // Whether the trial was still running at purchase time.
            "from_trial" to if (trial != null && trial.active(now())) "1" else "0",
        )
        when (result) {
            PurchaseResult.PURCHASED -> {
                // Any askStore that read ownershipVersion before this line now finds a different
                // value, so its answer is not saved to the cache.
                ownershipVersion++
                // Unlock at once.
                save(cache.copy(owned = true, pending = false))
                ProMessage.UNLOCKED
            }
            PurchaseResult.PENDING -> {
                ownershipVersion++
                save(cache.copy(pending = true))
                ProMessage.PENDING
            }
            // A cancelled purchase clears the message and shows nothing.
            PurchaseResult.CANCELLED -> null
            PurchaseResult.FAILED -> ProMessage.FAILED
            PurchaseResult.UNAVAILABLE -> ProMessage.UNAVAILABLE
            // No answer yet (the purchase goes on outside the app): nothing to tell.
            null -> null
        }
    }

    /** Re-read ownership from the store and report what was found. */
    fun restore() = act(ProBusy.RESTORE) {
        val restored = store.restore()
        // A null restore leaves the version alone, so in-flight checks may still be saved.
        if (restored != null) ownershipVersion++
        apply(restored)
        val message = when {
            restored == null -> ProMessage.UNAVAILABLE
            // Read after apply, so this reflects the restored snapshot.
            cache.owned -> ProMessage.RESTORED
            else -> ProMessage.NOTHING_TO_RESTORE
        }
        Telemetry.event("pro_restore", "result" to message.name.lowercase())
        message
    }

    /** What started this purchase, so the funnel can say which tool sold it. */
    private fun source(): String = _state.value.paywallSource

    /**
     * A Pro tool being used while unlocked; reported once per tool per sitting.
     * A no-op while locked or when everything is free.
     */
    fun toolUsed(feature: ProFeature) {
        // Not reported while everything is free, since no tool is gated then.
        if (!_state.value.unlocked || _state.value.everythingFree) return
        if (toolsUsed.add(feature)) Telemetry.event("pro_tool_used", "tool" to feature.id)
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    /**
     * Run one action and show its result as a message. The busy flag makes a
     * second action be ignored while the first is still running.
     */
    private fun act(busy: ProBusy, block: suspend () -> ProMessage?) {
        // Any action already running makes this call a no-op; the block is not queued.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = busy, message = null) }
        viewModelScope.launch {
            val message = block()
            // Publishes before clearing busy, so the message appears together with the updated
            // entitlement.
            publish()
            _state.update { it.copy(busy = null, message = message) }
        }
    }

    private fun apply(newSnapshot: StoreSnapshot?, current: Boolean = true) {
        if (newSnapshot != null) snapshot = newSnapshot
        // A trial the store reports replaces the kept one, unless it is the
        // same window; a changed window is marked to be sent again.
        StoreTrialService.fromStore(newSnapshot)?.let { fromStore ->
            val kept = trial
            // Same start and same end returns early: nothing is saved. Any other report replaces
            // the kept record and is marked unsynced, so syncTrial pushes it again.
            trial = if (kept != null && fromStore.startedAt == kept.startedAt) {
                if (fromStore.endsAt == kept.endsAt) return@let
                fromStore.copy(synced = false) // same trial, changed end: mark it for re-sync
            } else fromStore.copy(synced = false)
            trial?.let { saveTrial(it) }
        }
        // A read that was superseded before it landed carries opinions we no
        // longer have, so it may not be stored. It may still be *shown*: the
        // state holds the newest snapshot, whoever made it.
        if (current) save(ProAccess.update(cache, newSnapshot))
        publish()
    }

    private fun save(cache: ProCache) {
        // An unchanged cache is not written again.
        if (cache == this.cache) return
        this.cache = cache
        kv.putString(KEY, cache.encode())
    }

    /** Recompute everything the UI shows, from the same inputs the gate uses. */
    private fun publish() {
        // One timestamp for the whole pass, so entitlement, expiry logging and daysLeft agree on
        // whether the trial is active.
        val moment = now()
        // The ground truth, kept alongside the override so every screen that
        // decides something for real can refuse to be told otherwise.
        val real = ProAccess.entitlement(cache, trial, moment)
        trial?.let {
            // Expiry is logged once per trial end.
            if (!it.active(moment) && !cache.owned && kv.getString(TRIAL_ENDED_KEY) != it.endsAt.toString()) {
                kv.putString(TRIAL_ENDED_KEY, it.endsAt.toString())
                Telemetry.event("trial_ended")
            }
        }
        _state.update {
            it.copy(
                entitlement = ProAccess.withOverride(real, override),
                storeEntitlement = real,
                testerOverride = override,
                price = snapshot?.price(ProProducts.PRO) ?: it.price,
                everythingFree = store.everythingFree,
                purchaseInBrowser = store.purchaseInBrowser,
                canBuy = store.canBuy,
                // Offered only with a trial service, before any trial, and while not owned.
                trialAvailable = trials != null && trial == null && !cache.owned,
                trialDaysLeft = if (real.trialEndsAt != null) trial?.daysLeft(moment) ?: 0 else 0,
            )
        }
    }

    companion object {
        private const val KEY = "pro"
        private const val OVERRIDE_KEY = "proOverride"
        private const val TRIAL_KEY = "proTrial"
        const val TRIAL_REMINDED_KEY = "proTrialReminded"
        const val TRIAL_ENDED_KEY = "proTrialEndedLogged"
        private const val DAY = 86_400L
    }
}
