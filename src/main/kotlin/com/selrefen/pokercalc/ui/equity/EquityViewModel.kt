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
import com.selrefen.pokercalc.engine.CustomCategory
import com.selrefen.pokercalc.engine.EquityException
import com.selrefen.pokercalc.engine.EquityMethod
import com.selrefen.pokercalc.engine.EquitySettings
import com.selrefen.pokercalc.engine.FlopSubset
import com.selrefen.pokercalc.engine.GameType
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.PlayerHand
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.telemetry.Telemetry
import com.selrefen.pokercalc.ui.StudyQuestion
import com.selrefen.pokercalc.ui.range.RangeTags
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

class EquityViewModel(
    private val store: KeyValueStore = InMemoryStore(),
    private val computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val debounceMillis: Long = 150,
    private val random: Random = Random,
    private val requestReview: () -> Unit = {},
) : ViewModel() {

    // The stored equity state, or the default, supplies the inputs. The library, intro, odds,
    // names, categories and ranking always come from their own keys and override whatever the
    // decoded state carries.
    private val _state = MutableStateFlow(
        (store.getString("equity")?.let { Persistence.decodeEquity(it) }
            ?: EquityUiState()).copy(
            userRanges = RangePresets.decodeUser(store.getString("userRanges")),
            savedSpots = SavedSpots.decode(store.getString("savedSpots")),
            recentSpots = SavedSpots.decode(store.getString("recentSpots")),
            // The intro opens until it has been dismissed once.
            introOpen = store.getString(INTRO_KEY) == null,
            showOdds = store.getString(ODDS_KEY) == "1",
            subrangeNames = decodeNames(store.getString(SUBRANGE_NAMES_KEY)),
            customCategories = CustomCategory.decode(store.getString(CUSTOM_CATEGORIES_KEY)),
            handRanking = HandRanking.parse(store.getString(RANKING_KEY)),
        ),
    )
    val state: StateFlow<EquityUiState> = _state.asStateFlow()

    private val calculator = ParallelEquity(dispatcher = computeDispatcher)
    private val explorer = NextCardExplorer(dispatcher = computeDispatcher)
    private var job: Job? = null
    private var lastCalcEvent: Map<String, Any>? = null
    private val undoStack = ArrayDeque<EquityUiState>()
    private var liveEdit: Pair<Int, TimeSource.Monotonic.ValueTimeMark>? = null

    init {
        // Results are recomputed from the restored inputs at start.
        recalculate()
    }

    fun setGame(game: GameType) {
        reduce { EquityReducer.setGame(it, game) }
    }

    fun openPicker(slot: Slot) = _state.update { EquityReducer.openPicker(it, slot) }

    fun closePicker() = _state.update { EquityReducer.closePicker(it) }

    fun pick(card: Card) = reduce { EquityReducer.pick(it, card) }

    fun clearSlot(slot: Slot) = reduce { EquityReducer.clearSlot(it, slot) }

    fun clearBoard() = reduce { EquityReducer.clearBoard(it) }

    fun clearDead() = reduce { EquityReducer.clearDead(it) }

    fun addPlayer() = reduce { EquityReducer.addPlayer(it) }

    fun removePlayer(index: Int) = reduce { EquityReducer.removePlayer(it, index) }

    fun setMode(index: Int, mode: InputMode) =
        reduce { EquityReducer.setMode(it, index, mode) }

    fun openRangeEditor(index: Int) {
        _state.update { it.copy(rangeEditor = index) }
    }

    fun closeRangeEditor() {
        _state.update { it.copy(rangeEditor = null) }
    }

    fun setRange(index: Int, range: HandRange, tags: RangeTags? = null) =
        reduce { EquityReducer.setRange(it, index, range, tags) }

    /**
     * A continuous range edit: the first commit of an editing burst gets
     * its own undo step, and the commits for the same player that follow
     * within [LIVE_UNDO_GAP] of each other coalesce into it.
     */
    fun setRangeLive(index: Int, range: HandRange, tags: RangeTags) {
        val last = liveEdit
        // The gap is measured from the previous commit, not the first. Commits at 0 s, 0.8 s and
        // 1.6 s form one undo step. A commit at 2.9 s starts a new step. So does a commit for
        // another player.
        val coalesce = last != null && last.first == index && last.second.elapsedNow() < LIVE_UNDO_GAP
        reduce(remember = !coalesce) { EquityReducer.setRangeLive(it, index, range, tags) }
        // This must come after reduce: reduce resets liveEdit to null, so the mark set here is
        // what lets the next commit coalesce.
        liveEdit = index to TimeSource.Monotonic.markNow()
    }

    /** Keeps a texture colouring of the player's range. */
    fun keepRange(index: Int, range: HandRange, tags: RangeTags) {
        Telemetry.event(
            "board_keep",
            params = arrayOf("street" to _state.value.knownBoardCount, "coloured" to if (tags.isEmptyFor(range)) 0 else 1),
        )
        reduce { EquityReducer.keepRange(it, index, range, tags) }
    }

    fun restoreRangeStep(index: Int, step: Int) =
        reduce { EquityReducer.restoreRangeStep(it, index, step) }

    fun focusPlayer(index: Int) {
        // This needs at least one player. With none, lastIndex is -1 and coerceIn throws.
        _state.update { it.copy(focusedPlayer = index.coerceIn(0, it.players.lastIndex)) }
    }

    fun setBenchTab(tab: BenchTab) {
        if (tab != _state.value.benchTab) {
            Telemetry.event("bench_tab", params = arrayOf("tab" to tab.name.lowercase()))
        }
        _state.update { it.copy(benchTab = tab) }
    }

    fun clearAll() {
        // The spot is captured before clearAll replaces it.
        rememberRecent()
        reduce { EquityReducer.clearAll(it) }
    }

    fun dealToBoard(card: Card) = reduce { EquityReducer.dealToBoard(it, card) }

    fun toggleCard(card: Card, toDead: Boolean) =
        reduce { EquityReducer.toggleCard(it, card, toDead) }

    // --- shared user ranges (RangePresets) ---

    fun saveUserRange(name: String, range: HandRange) {
        updateUserRanges { list ->
            Telemetry.event("range_saved")
            val clean = RangePresets.clean(name)
            // A range saved under an existing cleaned name replaces it and moves to the end of the
            // list.
            list.filterNot { it.name == clean } +
                NamedRange(clean, notation = range.toNotation())
        }
    }

    fun deleteUserRange(name: String) {
        updateUserRanges { list -> list.filterNot { it.name == name } }
    }

    /** Re-reads the saved ranges and spots from the store. */
    fun reloadLibrary() {
        _state.update {
            it.copy(
                userRanges = RangePresets.decodeUser(store.getString("userRanges")),
                savedSpots = SavedSpots.decode(store.getString("savedSpots")),
            )
        }
    }

    /**
     * "Delete all data": the saved ranges, spots, subrange names and custom
     * categories are emptied, the inputs cleared and the undo history dropped.
     */
    fun deleteUserData() {
        updateUserRanges { emptyList() }
        updateSpots(emptyList(), emptyList())
        setSubrangeNames(emptyList())
        updateCustomCategories { emptyList() }
        // reduce sets canUndo from the stack before the stack is emptied, which is why canUndo is
        // reset again below.
        reduce(remember = false) { EquityReducer.clearAll(it) }
        undoStack.clear()
        _state.update { it.copy(canUndo = false) }
    }

    private fun updateUserRanges(transform: (List<NamedRange>) -> List<NamedRange>) {
        _state.update { it.copy(userRanges = transform(it.userRanges)) }
        // This is persisted from the state after the update, so the store matches what the UI
        // shows.
        store.putString("userRanges", RangePresets.encodeUser(_state.value.userRanges))
    }

    /**
     * Leak-map segment in equity: this player's range against the rest of
     * the hands, on the current board. Null for an empty range or when the
     * calculation fails.
     */
    suspend fun rangeBreakdown(player: Int, range: HandRange): RangeBreakdown? {
        if (range.isEmpty) return null
        val base = _state.value.toRequest()
        // Only this player's hand is swapped for the range. The others keep their current inputs.
        val request = base.copy(
            players = base.players.mapIndexed { i, hand ->
                if (i == player) PlayerHand.Range(range) else hand
            },
        )
        return try {
            // A player index outside the result's ranges yields null rather than throwing.
            calculator.calculate(request, BREAKDOWN_SETTINGS).ranges.getOrNull(player)
        } catch (_: EquityException) {
            null
        }
    }

    fun selectNextCardPlayer(index: Int) {
        _state.update { it.copy(nextCardPlayer = index) }
    }

    fun setDistributionOpen(open: Boolean, byUser: Boolean = true) {
        if (open && byUser) Telemetry.event("distribution_open")
        _state.update { it.copy(distributionOpen = open) }
    }

    fun setNextCardOpen(open: Boolean, byUser: Boolean = true) {
        if (open && byUser) Telemetry.event("next_card_open")
        _state.update { it.copy(nextCardOpen = open) }
        // Opening the panel runs the analysis when there is no result yet
        // and no calculation is under way.
        if (open && _state.value.nextCards == null && !_state.value.calculating) recalculate()
    }

    /**
     * Applies [transform]; a change that bumps the revision is persisted,
     * recalculated and, when [remember], pushed onto the undo stack.
     */
    private fun reduce(
        remember: Boolean = true,
        transform: (EquityUiState) -> EquityUiState,
    ) {
        // Any other reducer action ends a live-edit burst, so the next live commit gets its own
        // undo step.
        liveEdit = null
        val before = _state.value
        _state.update(transform)
        // When the revision is unchanged, the action is treated as a no-op: nothing is pushed,
        // persisted or recalculated.
        if (_state.value.revision != before.revision) {
            if (remember) {
                undoStack.addLast(before)
                // The history keeps the newest MAX_UNDO (50) states. The 51st push drops the
                // oldest.
                if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
            }
            _state.update { it.copy(canUndo = undoStack.isNotEmpty()) }
            store.putString("equity", Persistence.encodeEquity(_state.value))
            recalculate()
        }
    }

    /** Restores the inputs from before the last undoable change. */
    fun undo() {
        val previous = undoStack.removeLastOrNull() ?: return
        // remember = false keeps the undo itself off the stack, so repeated undos walk further
        // back and there is no redo.
        reduce(remember = false) { EquityReducer.restoreInputs(it, previous) }
    }

    fun clearHand(index: Int) = reduce { EquityReducer.clearHand(it, index) }

    fun setFolded(index: Int, folded: Boolean) =
        reduce { EquityReducer.setFolded(it, index, folded) }

    fun rename(index: Int, name: String) =
        reduce { EquityReducer.rename(it, index, name) }

    fun setNotes(notes: String) = reduce { EquityReducer.setNotes(it, notes) }

    fun dealRandomHands() {
        Telemetry.event("random_hands")
        reduce { EquityReducer.dealRandomHands(it, random) }
    }

    /** Random hands for every player with empty hole slots, or only for the focused one when [focusedOnly]. */
    fun dealForAll(focusedOnly: Boolean = false) {
        if (focusedOnly) dealForSeat(_state.value.focused) else dealRandomHands()
    }

    /** A random hand for the empty hole slots of [seat]. */
    fun dealForSeat(seat: Int) {
        Telemetry.event("random_hands")
        reduce { EquityReducer.dealRandomHand(it, seat, random) }
    }

    /** A random card on the slot the picker has open. */
    fun drawIntoSelected() = reduce { EquityReducer.dealIntoPicker(it, random) }

    /** Random cards for every unknown hole card and board card. */
    fun fillUnknown() {
        Telemetry.event("random_hands")
        reduce { EquityReducer.fillUnknown(it, random) }
    }

    fun dealRandomBoard(texture: FlopTexture) {
        Telemetry.event("random_board", params = arrayOf("texture" to texture.name.lowercase()))
        reduce { EquityReducer.dealRandomBoard(it, texture, random) }
    }

    fun dealRandomFlop(subset: FlopSubset) {
        Telemetry.event("random_board", params = arrayOf("texture" to "subset"))
        reduce { EquityReducer.dealRandomFlop(it, subset, random) }
    }

    /** Remembers the last-picked flop subset. */
    fun setFlopSubset(subset: FlopSubset) {
        _state.update { it.copy(flopSubset = subset) }
    }

    fun openHits(index: Int) {
        _state.update { it.copy(hitsFor = index) }
    }

    fun closeHits() {
        _state.update { it.copy(hitsFor = null) }
    }

    /** Persists the three renamable subrange names, cleaned and at most 16 characters each. */
    fun setSubrangeNames(names: List<String>) {
        // The result always has exactly three entries. ["Value"] becomes ["Value", "", ""] and is
        // stored as "Value\n\n", which decodeNames splits back into three.
        val clean = List(3) { EquityReducer.cleanName(names.getOrNull(it) ?: "").take(16) }
        _state.update { it.copy(subrangeNames = clean) }
        store.putString(SUBRANGE_NAMES_KEY, clean.joinToString("\n"))
    }

    /** Adds a custom category, or replaces the one at [index]. */
    fun saveCustomCategory(index: Int?, category: CustomCategory) {
        updateCustomCategories { list ->
            if (index != null && index in list.indices) {
                // An existing index is replaced in place. Otherwise the category is appended and
                // only the newest MAX_CUSTOM_CATEGORIES (12) are kept.
                list.toMutableList().also { it[index] = category }
            } else {
                (list + category).takeLast(MAX_CUSTOM_CATEGORIES)
            }
        }
    }

    /** Saves the focused player's hold'em range with its tags into range slot [slot]. */
    fun saveSlot(slot: Int): SlotResult {
        val s = _state.value
        val p = s.players.getOrNull(s.focused) ?: return SlotResult.NOTHING_TO_SAVE
        // Only a non-empty hold'em range in range mode is saved. Any other input reports
        // NOTHING_TO_SAVE and leaves the slots untouched.
        if (s.game == GameType.HOLDEM && s.effectiveMode(p) == InputMode.RANGE && !p.range.isEmpty) {
            val slots = RangeSlots.decode(store.getString("rangeSlots")).toMutableList()
            slots[slot] = p.range to p.tags
            store.putString("rangeSlots", RangeSlots.encode(slots))
            return SlotResult.SAVED
        }
        return SlotResult.NOTHING_TO_SAVE
    }

    /** Loads range slot [slot] into the focused player, tags included. */
    fun loadSlot(slot: Int): SlotResult {
        val s = _state.value
        if (s.game != GameType.HOLDEM) return SlotResult.EMPTY
        // A slot that was never saved comes back as EMPTY.
        val (range, tags) = RangeSlots.decode(store.getString("rangeSlots")).getOrNull(slot)
            ?: return SlotResult.EMPTY
        setRange(s.focused, range, tags)
        return SlotResult.LOADED
    }

    /** Deletes a custom category. */
    fun deleteCustomCategory(index: Int) {
        updateCustomCategories { list -> list.filterIndexed { i, _ -> i != index } }
    }

    private fun updateCustomCategories(transform: (List<CustomCategory>) -> List<CustomCategory>) {
        // distinct() drops duplicates. Replacing or adding a category equal to one already present
        // therefore shortens the list.
        _state.update { it.copy(customCategories = transform(it.customCategories).distinct()) }
        store.putString(CUSTOM_CATEGORIES_KEY, CustomCategory.encode(_state.value.customCategories))
    }

    /** Switches the hand-strength vocabulary and persists it. */
    fun setHandRanking(ranking: HandRanking) {
        Telemetry.event("hand_ranking", params = arrayOf("ranking" to ranking.name.lowercase()))
        _state.update { it.copy(handRanking = ranking) }
        store.putString(RANKING_KEY, ranking.name)
    }

    fun setShowOdds(show: Boolean) {
        Telemetry.event("odds_format", params = arrayOf("format" to if (show) "ratio" else "percent"))
        _state.update { it.copy(showOdds = show) }
        store.putString(ODDS_KEY, if (show) "1" else "0")
    }

    /** Reopens the intro help. */
    fun showIntro() {
        Telemetry.event("help_open")
        _state.update { it.copy(introOpen = true) }
    }

    fun dismissIntro() {
        _state.update { it.copy(introOpen = false) }
        store.putString(INTRO_KEY, "seen")
    }

    // --- guided tour ---

    /** Starts the guided tour for [yourName]. */
    fun startGuide(yourName: String) {
        Telemetry.event("guide", params = arrayOf("action" to "start"))
        // Starting the guide counts as dismissing the intro, and this is persisted.
        if (_state.value.introOpen) dismissIntro()
        // The spot is captured before the guide replaces the inputs.
        rememberRecent()
        reduce { EquityReducer.startGuide(it, yourName) }
    }

    /** Advances the guided tour by one step. */
    fun nextGuideStep() {
        val step = _state.value.guideStep ?: return
        // Advancing from step 3 is reported as finishing the tour.
        if (step == 3) Telemetry.event("guide", params = arrayOf("action" to "finish"))
        _state.update { EquityReducer.advanceGuide(it) }
    }

    /** Ends the guided tour from any step. */
    fun skipGuide() {
        _state.value.guideStep?.let { step ->
            Telemetry.event("guide", params = arrayOf("action" to "skip", "step" to step))
        }
        _state.update { EquityReducer.endGuide(it) }
    }

    fun applyStoreScene(scene: StoreScene) {
        // This goes around reduce, so the scene is neither persisted nor undoable. It still
        // triggers a recalculation.
        _state.update { EquityReducer.applyStoreScene(it, scene) }
        recalculate()
    }

    fun openBoardAnalysis(index: Int) {
        _state.update { it.copy(boardAnalysis = index) }
    }

    fun closeBoardAnalysis() {
        _state.update { it.copy(boardAnalysis = null) }
    }

    /** Serialises the user's ranges and saved spots for export. */
    fun exportLibrary(): String {
        Telemetry.event("library_export")
        val s = _state.value
        return Library.encode(s.userRanges, s.savedSpots)
    }

    /**
     * Merges an exported library into the current one; returns the imported
     * (ranges, spots) counts, or null when the text isn't a library.
     */
    fun importLibrary(text: String): Pair<Int, Int>? {
        val incoming = Library.decode(text) ?: return null
        val s = _state.value
        val merged = Library.merge(
            Library.Content(s.userRanges, s.savedSpots),
            incoming,
        )
        _state.update { it.copy(userRanges = merged.ranges, savedSpots = merged.spots) }
        store.putString("userRanges", RangePresets.encodeUser(merged.ranges))
        store.putString("savedSpots", SavedSpots.encode(merged.spots))
        Telemetry.event("library_import", params = arrayOf("ranges" to incoming.ranges.size, "spots" to incoming.spots.size))
        // These are the counts in the imported text, not how many entries were new after the
        // merge.
        return incoming.ranges.size to incoming.spots.size
    }

    fun openSpots() = _state.update { it.copy(spotsOpen = true) }

    fun closeSpots() = _state.update { it.copy(spotsOpen = false) }

    /**
     * Saves the current spot under [name] (one line, at most 60 characters)
     * and may ask for a review once enough spots have been saved.
     */
    fun saveSpot(name: String) {
        val state = _state.value
        val saved = SavedSpot(
            name = name.replace('\n', ' ').trim().take(60),
            snapshot = Persistence.encodeEquity(state),
        )
        Telemetry.event("spot_saved")
        // The newest spot goes first; an equal saved spot moves up rather than standing twice.
        updateSpots(saved = listOf(saved) + (state.savedSpots - saved))
        // This running total only ever grows here. Deleting spots does not lower it.
        val total = (store.getString("spotsSavedTotal")?.toIntOrNull() ?: 0) + 1
        store.putString("spotsSavedTotal", total.toString())
        if (ReviewPrompt.shouldAsk(total, alreadyAsked = store.getString("reviewAsked") != null)) {
            // The flag is stored before asking, so the review is requested at most once.
            store.putString("reviewAsked", "1")
            requestReview()
        }
    }

    /** Restores a saved spot's inputs as an undoable change and closes the spots drawer. */
    fun loadSpot(spot: SavedSpot) {
        val target = spot.state ?: return
        // Recent spots are the ones saved with an empty name by rememberRecent.
        Telemetry.event("spot_loaded", params = arrayOf("kind" to if (spot.name.isEmpty()) "recent" else "saved"))
        // The spot is captured before the loaded one replaces it.
        rememberRecent()
        reduce { EquityReducer.restoreInputs(it, target).copy(spotsOpen = false) }
    }

    fun deleteSpot(spot: SavedSpot) {
        val state = _state.value
        // The spot is removed from both lists. Only its first equal entry in each is dropped.
        updateSpots(
            saved = state.savedSpots - spot,
            recent = state.recentSpots - spot,
        )
    }

    /**
     * The current spot joins the recent list before an action replaces it —
     * only a meaningful spot, without duplicates, keeping the newest 15.
     * Persisted like any save.
     */
    private fun rememberRecent() {
        val state = _state.value
        if (!SavedSpots.isMeaningful(state)) return
        val spot = SavedSpot("", Persistence.encodeEquity(state))
        // Entries are compared by snapshot. Re-remembering a spot moves it to the front instead of
        // duplicating it.
        val recent = (listOf(spot) + state.recentSpots.filterNot { it.snapshot == spot.snapshot })
            .take(SavedSpots.MAX_RECENT)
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

    /**
     * Restarts the debounced calculation; its results only land while the
     * state's revision still matches the one they were computed for.
     */
    private fun recalculate() {
        // Cancelling first means at most one calculation runs; a newer edit always supersedes the
        // older one, even while it is still inside its debounce delay.
        job?.cancel()
        val snapshot = _state.value
        val revision = snapshot.revision
        if (snapshot.isBlank) {
            _state.update {
                // A blank state clears its results right away, without waiting for the debounce.
                // The revision check keeps it from wiping results that belong to a newer state.
                if (it.revision == revision) {
                    it.copy(result = null, calculating = false, elapsedMillis = null, error = null, nextCards = null)
                } else it
            }
            return
        }
        job = viewModelScope.launch {
            // Edits that arrive within debounceMillis of each other (150 ms by default) cancel
            // this job before it starts, so only the last one is computed.
            delay(debounceMillis)
            try {
                _state.update {
                    if (it.revision == revision) {
                        it.copy(calculating = true)
                    } else {
                        it
                    }
                }
                val started = TimeSource.Monotonic.markNow()
                var lastEmit = TimeSource.Monotonic.markNow()
                val request = snapshot.toRequest()
                val result = calculator.calculate(request) { partial ->
                    if (lastEmit.elapsedNow() > PROGRESS_INTERVAL) {
                        lastEmit = TimeSource.Monotonic.markNow()
                        _state.update {
                            if (it.revision == revision) it.copy(result = partial) else it
                        }
                    }
                }
                _state.update {
                    if (it.revision == revision) {
                        it.copy(
                            result = result,
                            calculating = false,
                            elapsedMillis = started.elapsedNow().inWholeMilliseconds,
                            error = null,
                        )
                    } else {
                        it
                    }
                }
                // Only a complete result is logged, and it is logged against the snapshot it was
                // computed for, not the current state.
                if (result.complete) logCalculation(snapshot, result.method)
                val current = _state.value
                // The state may have moved on while the calculation ran. The next-card analysis
                // then belongs to the next run.
                if (current.revision != revision) return@launch
                if (current.nextCardOpen && current.nextCardAvailable) {
                    _state.update { it.copy(nextCardLoading = true) }
                    val cards = explorer.analyze(snapshot.toRequest())
                    _state.update {
                        if (it.revision == revision) it.copy(nextCards = cards, nextCardLoading = false) else it
                    }
                }
            } catch (caught: EquityException) {
                _state.update {
                    if (it.revision == revision) {
                        it.copy(
                            error = EquityError(caught.reason, caught.playerIndex),
                            result = null,
                            calculating = false,
                            nextCardLoading = false,
                        )
                    } else {
                        it
                    }
                }
            }
        }
    }

    /**
     * Counts the calculation for the study question and sends the
     * `calculate` event, skipped when its parameters repeat the previous one.
     */
    private fun logCalculation(state: EquityUiState, method: EquityMethod) {
        Telemetry.event("calc_done", params = arrayOf("game" to state.game.name.lowercase()))
        StudyQuestion.countCalculation(store)
        val params = calculationParams(state, method)
        // calc_done and the study count fire on every complete calculation. Only `calculate` is
        // deduplicated, and only against the immediately previous event.
        if (params == lastCalcEvent) return
        lastCalcEvent = params
        Telemetry.event("calculate", params = params)
    }

    /** What a range-slot save or load did. */
    enum class SlotResult { SAVED, LOADED, EMPTY, NOTHING_TO_SAVE }

    private companion object {
        val PROGRESS_INTERVAL = 120.milliseconds
        val LIVE_UNDO_GAP = 1_000.milliseconds
        const val MAX_UNDO = 50
        const val INTRO_KEY = "introSeen"
        const val ODDS_KEY = "showOdds"
        const val RANKING_KEY = "handRanking"
        private fun decodeNames(text: String?): List<String> =
            List(3) { text?.split('\n')?.getOrNull(it) ?: "" }
        const val SUBRANGE_NAMES_KEY = "subrangeNames"
        const val CUSTOM_CATEGORIES_KEY = "boardCategories"
        const val MAX_CUSTOM_CATEGORIES = 12
        // One equity pass for the breakdown bar, cancelled with the caller's scope.
        val BREAKDOWN_SETTINGS = EquitySettings(maxTrials = 2_000_000, targetStandardError = 0.0007, minTrials = 400_000)
    }
}

/**
 * The params describing ONE equity calculation (never hole cards or a board): the game, the
 * street (derived from the board's set cards), how many players / range-entry players, how many
 * folded / dead cards, and whether the result was exact-enumerated vs Monte Carlo. Pure.
 */
fun calculationParams(s: EquityUiState, method: EquityMethod): Map<String, Any> {
    // Only players who have not folded count as players; folded is the remainder.
    val activePlayers = s.players.filter { !it.folded }
    // Any set-card count other than 0, 3, 4 or 5, for example 2, gives "partial".
    val street = when (s.board.count { it != null }) { 0 -> "preflop"; 3 -> "flop"; 4 -> "turn"; 5 -> "river"; else -> "partial" }
    return mapOf(
        "game"         to s.game.name.lowercase(),
        "street"       to street,
        "players"      to activePlayers.size,
        "range_players" to activePlayers.count { it.mode === InputMode.RANGE },
        "folded"       to (s.players.size - activePlayers.size),
        "dead"         to s.dead.size,
        "exact"        to if (method === EquityMethod.EXACT) 1 else 0,
    )
}
