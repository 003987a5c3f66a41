package com.selrefen.pokercalc.ui.equity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrefen.pokercalc.billing.ReviewPrompt
import com.selrefen.pokercalc.calc.NextCardExplorer
import com.selrefen.pokercalc.calc.ParallelEquity
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.data.KeyValueStore
import com.selrefen.pokercalc.data.Library
import com.selrefen.pokercalc.data.NamedRange
import com.selrefen.pokercalc.data.Persistence
import com.selrefen.pokercalc.data.RangePresets
import com.selrefen.pokercalc.data.SavedSpot
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquitySettings
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.range.RangeTags
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the calculator screen: a [ParallelEquity] engine and the [EquityReducer] behind
 * one [StateFlow]. Every input change triggers a debounced, cancellation-aware
 * recalculation that reports results incrementally.
 */
class EquityViewModel(
    private val store: KeyValueStore = InMemoryStore(),
    /** Where the calculations run. */
    computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val debounceMillis: Long = 150,
    /** Drives the Random-hands/Random-board buttons. */
    private val random: Random = Random.Default,
    /** Asks for an in-app review once [ReviewPrompt] allows it. */
    private val requestReview: () -> Unit = {},
) : ViewModel() {

    // A missing or undecodable "equity" entry falls back to a default state. The intro opens when
    // INTRO_KEY has never been written.
    private val _state = MutableStateFlow(
        run {
            val rawEquity = store.getString("equity")
            val restored = rawEquity?.let { Persistence.decodeEquity(it) }
            (restored ?: EquityUiState()).copy(
                showOdds = store.getString(ODDS_KEY) == "1",
                subrangeNames = decodeNames(store.getString(SUBRANGE_NAMES_KEY)),
                handRanking = HandRanking.parse(store.getString(RANKING_KEY)),
                introOpen = store.getString(INTRO_KEY) == null,
                savedSpots = SavedSpots.decode(store.getString("savedSpots")),
                recentSpots = SavedSpots.decode(store.getString("recentSpots")),
                userRanges = RangePresets.decodeUser(store.getString("userRanges")),
            )
        },
    )
    val state: StateFlow<EquityUiState> = _state.asStateFlow()

    // Each entry is a whole previous state. The stack keeps at most MAX_UNDO (50) entries, and the
    // oldest is dropped first.
    private val undoStack = ArrayDeque<EquityUiState>()

    /** The last calculation parameters sent to analytics — only logged on change. */
    private var lastCalcEvent: Map<String, Any>? = null

    private val calculator = ParallelEquity(dispatcher = computeDispatcher)
    private val explorer = NextCardExplorer(dispatcher = computeDispatcher)
    private var job: Job? = null


    // This block must stay below the declarations of calculator, explorer and job, because Kotlin
    // runs initializers in order and recalculate() uses all three.
    init {
        // Show results for the restored state immediately.
        recalculate()
    }

    // -- Game ----------------------------------------------------------------

    fun setGame(game: GameType) = reduce { EquityReducer.setGame(it, game) }

    // -- Picker --------------------------------------------------------------

    fun openPicker(slot: Slot) = _state.update { EquityReducer.openPicker(it, slot) }

    fun closePicker() = _state.update { EquityReducer.closePicker(it) }

    fun pick(card: Card) = reduce { EquityReducer.pick(it, card) }

    fun clearSlot(slot: Slot) = reduce { EquityReducer.clearSlot(it, slot) }

    fun clearBoard() = reduce { EquityReducer.clearBoard(it) }

    fun clearDead() = reduce { EquityReducer.clearDead(it) }

    // -- Players -------------------------------------------------------------

    fun addPlayer() = reduce { EquityReducer.addPlayer(it) }

    fun removePlayer(index: Int) = reduce { EquityReducer.removePlayer(it, index) }

    fun setMode(index: Int, mode: InputMode) = reduce { EquityReducer.setMode(it, index, mode) }

    // The range editor index is view state. It bypasses reduce, so it creates no undo step and no
    // recalculation.
    fun openRangeEditor(index: Int) = _state.update { it.copy(rangeEditorIndex = index) }

    fun closeRangeEditor() = _state.update { it.copy(rangeEditorIndex = null) }

    fun setRange(index: Int, range: HandRange, tags: RangeTags? = null) =
        reduce { EquityReducer.setRange(it, index, range, tags) }

    /** Remembers the current spot among the recent ones, then clears the inputs. */
    fun clearAll() {
        rememberRecent()
        reduce { EquityReducer.clearAll(it) }
    }

    fun dealToBoard(card: Card) = reduce { EquityReducer.dealToBoard(it, card) }

    // -- User library --------------------------------------------------------

    fun saveUserRange(name: String, range: HandRange) = updateUserRanges { list ->
        Telemetry.event("range_saved")
        val clean = RangePresets.clean(name)
        // A range with the same cleaned name is replaced, and the new one goes to the end of the
        // list.
        list.filterNot { it.name == clean } + NamedRange(clean, range.toNotation())
    }

    fun deleteUserRange(name: String) =
        updateUserRanges { list -> list.filterNot { it.name == name } }

    private fun updateUserRanges(transform: (List<NamedRange>) -> List<NamedRange>) {
        _state.update { it.copy(userRanges = transform(it.userRanges)) }
        // Persists the value just written to the state, so the store and the screen hold the same
        // list.
        store.putString("userRanges", RangePresets.encodeUser(_state.value.userRanges))
    }

    /**
     * The breakdown for [player] holding [range], from one extra calculation with
     * [BREAKDOWN_SETTINGS]. Null if the range is empty or the spot can't be calculated.
     */
    suspend fun rangeBreakdown(player: Int, range: HandRange): RangeBreakdown? {
        if (range.isEmpty) return null
        val base = _state.value.toRequest()
        // Only the chosen player's hand is replaced by the range. All other players keep their
        // current input.
        val opponents = base.players.mapIndexed { i, p -> if (i == player) PlayerHand.Range(range) else p }
        val request = base.copy(players = opponents)
        return try {
            // Null when the result has no breakdown at the player's index.
            calculator.calculate(request, BREAKDOWN_SETTINGS).ranges.getOrNull(player)
        } catch (e: EquityException) {
            null // The spot can't be calculated, so there is nothing to show.
        }
    }

    // -- Next card -----------------------------------------------------------

    fun selectNextCardPlayer(index: Int) {
        _state.update { it.copy(nextCardPlayer = index) }
    }

    // -- Sections — only openings by the user are logged -----------------------

    /** Only an opening by the user is logged — closing is not. */
    fun setDistributionOpen(open: Boolean, byUser: Boolean = true) {
        if (open && byUser) Telemetry.event("distribution_open")
        _state.update { it.copy(distributionOpen = open) }
    }

    fun setNextCardOpen(open: Boolean, byUser: Boolean = true) {
        if (open && byUser) Telemetry.event("next_card_open")
        _state.update { it.copy(nextCardOpen = open) }
        // The next-card analysis only runs while the section is open.
        if (open && _state.value.nextCards == null && !_state.value.calculating) recalculate()
    }

    // -- History --------------------------------------------------------------

    /** Runs [mutation] as one user action: an undo step if [undoable], then a recalculation. */
    private fun reduce(undoable: Boolean = true, mutation: (EquityUiState) -> EquityUiState) {
        val before = _state.value
        _state.update(mutation)
        // The revision is expected to change only when an input really changes. An equal revision
        // means the action was a no-op, so it adds no undo step, persists nothing and skips
        // recalculation.
        if (_state.value.revision == before.revision) return // The action was a no-op.
        if (undoable) {
            undoStack.addLast(before)
            if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        }
        // canUndo is recomputed after every real change, including an undo that empties the stack.
        _state.update { it.copy(canUndo = undoStack.isNotEmpty()) }
        store.putString("equity", Persistence.encodeEquity(_state.value))
        recalculate()
    }

    fun undo() {
        // An empty stack makes undo a no-op. Restoring uses undoable = false, so an undo never
        // becomes its own undo step.
        val previous = undoStack.removeLastOrNull() ?: return
        // Restoring is not itself pushed onto the undo stack.
        reduce(undoable = false) { EquityReducer.restoreInputs(it, previous) }
    }

    fun clearHand(index: Int) = reduce { EquityReducer.clearHand(it, index) }

    fun setFolded(index: Int, folded: Boolean) = reduce { EquityReducer.setFolded(it, index, folded) }

    fun rename(index: Int, name: String) = reduce { EquityReducer.rename(it, index, name) }

    fun setNotes(notes: String) = reduce { EquityReducer.setNotes(it, notes) }

    // -- Random ----------------------------------------------------------------

    fun dealRandomHands() {
        Telemetry.event("random_hands")
        reduce { EquityReducer.dealRandomHands(it, random) }
    }

    /** Deals a random board of the chosen [texture]; the texture is logged with the event. */
    fun dealRandomBoard(texture: FlopTexture) {
        Telemetry.event("random_board", "texture" to texture.name.lowercase())
        reduce { EquityReducer.dealRandomBoard(it, texture, random) }
    }

    // -- Outs — pure view state. It doesn't change the calculation, so it doesn't
    // enter the history, the debounce, or the recalculation. ----------------------

    fun openHits(index: Int) = _state.update { it.copy(hitsIndex = index) }

    fun closeHits() = _state.update { it.copy(hitsIndex = null) }

    // -- Preferences ----------------------------------------------------------

    fun setSubrangeNames(names: List<String>) {
        // Always three names, each cleaned and capped at 16 characters. Missing entries become
        // empty strings. The newline join matches the split in decodeNames.
        val clean = List(3) { i -> EquityReducer.cleanName(names.getOrNull(i).orEmpty()).take(16) }
        _state.update { it.copy(subrangeNames = clean) }
        store.putString(SUBRANGE_NAMES_KEY, clean.joinToString("\n"))
    }

    fun setHandRanking(ranking: HandRanking) {
        Telemetry.event("hand_ranking", "ranking" to ranking.name.lowercase())
        _state.update { it.copy(handRanking = ranking) }
        store.putString(RANKING_KEY, ranking.name)
    }

    fun setShowOdds(show: Boolean) {
        Telemetry.event("odds_format", "format" to if (show) "ratio" else "percent")
        _state.update { it.copy(showOdds = show) }
        store.putString(ODDS_KEY, if (show) "1" else "0")
    }

    // -- Intro — opens by itself until it has been dismissed once -----------------

    fun showIntro() {
        Telemetry.event("help_open")
        _state.update { it.copy(introOpen = true) }
    }

    fun dismissIntro() {
        _state.update { it.copy(introOpen = false) }
        store.putString(INTRO_KEY, "seen")
    }

    // -- Scene / guide / analysis -----------------------------------------------

    fun startGuide(yourName: String) {
        Telemetry.event("guide", "action" to "start")
        if (_state.value.introOpen) dismissIntro()
        rememberRecent() // keep the current spot among the recent ones
        reduce { EquityReducer.startGuide(it, yourName) }
    }

    fun nextGuideStep() {
        val step = _state.value.guideStep ?: return
        // Advancing from step 3 is logged as finishing the guide.
        if (step == 3) Telemetry.event("guide", "action" to "finish")
        // Guide steps change only view state: no undo step, no recalculation.
        _state.update { EquityReducer.advanceGuide(it) }
    }

    fun skipGuide() {
        _state.value.guideStep?.let { Telemetry.event("guide", "action" to "skip", "step" to it) }
        _state.update { EquityReducer.endGuide(it) }
    }

    fun applyStoreScene(scene: StoreScene) {
        // Not routed through reduce. It adds no undo step and does not persist the state, but it
        // still recalculates.
        _state.update { EquityReducer.applyStoreScene(it, scene) }
        recalculate()
    }

    fun openBoardAnalysis(index: Int) {
        _state.update { it.copy(boardAnalysisIndex = index) }
    }

    fun closeBoardAnalysis() = _state.update { it.copy(boardAnalysisIndex = null) }

    // -- Library sharing ----------------------------------------------------------

    /** The full set of the user's own ranges and spots, as a shareable file. */
    fun exportLibrary(): String {
        Telemetry.event("library_export")
        val s = _state.value
        return Library.encode(s.userRanges, s.savedSpots)
    }

    /**
     * Merges an imported file into the library.
     * Returns how many ranges and spots came in, or null if the text isn't a library file.
     */
    fun importLibrary(text: String): Pair<Int, Int>? {
        val incoming = Library.decode(text) ?: return null
        val current = _state.value
        // The returned counts are those of the incoming file, not of how many entries the merge
        // actually added.
        val merged = Library.merge(Library.Content(current.userRanges, current.savedSpots), incoming)
        _state.update { it.copy(userRanges = merged.ranges, savedSpots = merged.spots) }
        store.putString("userRanges", RangePresets.encodeUser(merged.ranges))
        store.putString("savedSpots", SavedSpots.encode(merged.spots))
        Telemetry.event("library_import", "ranges" to incoming.ranges.size, "spots" to incoming.spots.size)
        return incoming.ranges.size to incoming.spots.size
    }

    // -- Saved spots --------------------------------------------------------------

    fun openSpots() = _state.update { it.copy(spotsOpen = true) }

    fun closeSpots() = _state.update { it.copy(spotsOpen = false) }

    fun saveSpot(name: String) {
        val snapshot = _state.value
        // The name is made single-line and capped at 60 characters after trimming.
        val spot = SavedSpot(name.replace('\n', ' ').trim().take(60), Persistence.encodeEquity(snapshot))
        Telemetry.event("spot_saved")
        // The newest stays on top.
        updateSpots(saved = listOf(spot) + snapshot.savedSpots)

        // A missing or non-numeric counter counts as 0, so the first save stores 1.
        val saved = (store.getString("spotsSavedTotal")?.toIntOrNull() ?: 0) + 1
        store.putString("spotsSavedTotal", saved.toString())
        // reviewAsked is written before requestReview, so every later save passes alreadyAsked =
        // true.
        if (ReviewPrompt.shouldAsk(saved, alreadyAsked = store.getString("reviewAsked") != null)) {
            store.putString("reviewAsked", "1")
            requestReview()
        }
    }

    /** Fills the calculator with the spot and closes the list. */
    fun loadSpot(spot: SavedSpot) {
        val snapshot = spot.state ?: return
        // An empty name marks a recent spot, because rememberRecent stores recents without a name.
        Telemetry.event("spot_loaded", "kind" to if (spot.name.isEmpty()) "recent" else "saved")
        // The current spot is stored before it is replaced, so loading never loses the inputs on
        // screen.
        rememberRecent()
        reduce { EquityReducer.restoreInputs(it, snapshot).copy(spotsOpen = false) }
    }

    fun deleteSpot(spot: SavedSpot) {
        val snapshot = _state.value
        // A spot can appear in either list, so it is removed from both.
        updateSpots(saved = snapshot.savedSpots - spot, recent = snapshot.recentSpots - spot)
    }

    /** Puts the current spot on top of the recent list, unless there is nothing worth keeping. */
    private fun rememberRecent() {
        val snapshot = _state.value
        if (!SavedSpots.isMeaningful(snapshot)) return
        val spot = SavedSpot("", Persistence.encodeEquity(snapshot))
        // Keeps the newest on top, drops an older entry with the same snapshot, and caps the list
        // at 15. Saving a spot already third in the list moves it to first, and the list size
        // stays the same.
        val recent = (listOf(spot) + snapshot.recentSpots.filterNot { it.snapshot == spot.snapshot }).take(15)
        updateSpots(recent = recent)
    }

    private fun updateSpots(
        saved: List<SavedSpot> = _state.value.savedSpots,
        recent: List<SavedSpot> = _state.value.recentSpots,
    ) {
        _state.update { it.copy(savedSpots = saved, recentSpots = recent) }
        store.putString("savedSpots", SavedSpots.encode(saved))
        store.putString("recentSpots", SavedSpots.encode(recent))
    }

    // -- Calculation ------------------------------------------------------------

    private fun recalculate() {
        // The previous job is cancelled first, so at most one calculation runs. Its delay or
        // suspended work throws cancellation and it never writes its result.
        job?.cancel()
        val snapshot = _state.value
        val revision = snapshot.revision
        if (snapshot.isBlank) {
            _state.update {
                // The revision guard keeps a later change made meanwhile from being overwritten
                // with cleared results.
                if (it.revision == revision) it.copy(
                    result = null,
                    calculating = false,
                    elapsedMillis = null,
                    error = null,
                    nextCards = null,
                ) else it
            }
            return
        }
        job = viewModelScope.launch {
            // Each input change restarts this job; the input's revision tells stale
            // updates apart in `update`.
            delay(debounceMillis)
            _state.update { if (it.revision == revision) it.copy(calculating = true, elapsedMillis = null) else it }
            val startedAt = TimeSource.Monotonic.markNow()
            try {
                var lastProgress = TimeSource.Monotonic.markNow()
                val request = snapshot.toRequest()
                // Partial results are shown at most once per PROGRESS_INTERVAL.
                val result = calculator.calculate(request) { progress ->
                    if (lastProgress.elapsedNow() > PROGRESS_INTERVAL) {
                        lastProgress = TimeSource.Monotonic.markNow()
                        _state.update { if (it.revision == revision) it.copy(result = progress) else it }
                    }
                }
                _state.update {
                    if (it.revision == revision) it.copy(
                        result = result,
                        calculating = false,
                        elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
                        error = null,
                    ) else it
                }
                // Only complete results are logged.
                if (result.complete) logCalculation(snapshot, result.method)
                // The next-card analysis runs only while its section is open.
                val current = _state.value
                // A stale revision, a closed section or an unavailable next card stops the job
                // before the explorer runs.
                if (current.revision != revision || !current.nextCardOpen || !current.nextCardAvailable) return@launch
                _state.update { it.copy(nextCardCalculating = true) }
                val outcomes = explorer.analyze(request)
                _state.update {
                    if (it.revision == revision) it.copy(nextCards = outcomes, nextCardCalculating = false) else it
                }
            } catch (e: EquityException) {
                _state.update {
                    if (it.revision == revision) it.copy(
                        result = null,
                        calculating = false,
                        error = EquityError(e.reason, e.playerIndex),
                        nextCardCalculating = false,
                    ) else it
                }
            }
        }
    }

    // The same parameter set is logged once, however many times it got recalculated.
    private fun logCalculation(snapshot: EquityUiState, method: EquityMethod) {
        val params = calculationParams(snapshot, method)
        // Equal parameter maps are logged once, so recalculating the same spot logs nothing new.
        if (params == lastCalcEvent) return
        lastCalcEvent = params
        Telemetry.event("calculate", params)
    }

    private companion object {
        const val MAX_UNDO = 50
        const val ODDS_KEY = "showOdds"
        const val SUBRANGE_NAMES_KEY = "subrangeNames"
        const val RANKING_KEY = "handRanking"
        const val INTRO_KEY = "introSeen"
        val PROGRESS_INTERVAL = 120.toDuration(DurationUnit.MILLISECONDS)
        /**
         * A separate, bounded setting used only for breakdowns, not for the main calculation.
         */
        val BREAKDOWN_SETTINGS = EquitySettings(maxEnumeration = 2_000_000L, precision = 0.0007, maxBudget = 400_000L)

        /**
         * Always returns three entries. A null text gives three empty names.
         */
        private fun decodeNames(text: String?): List<String> =
            List(3) { i -> text?.split('\n')?.getOrNull(i).orEmpty() }
    }
}
