/*
 * Tests the library text that EquityViewModel exports and imports, which carries user ranges and
 * saved spots, and also Library.decode on its own. store seeds an InMemoryStore under the keys the
 * view model reads. A view model built on that store starts with those lists and writes merged
 * results back to the same keys.
 */
package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.EquityViewModel
import com.selrefen.pokercalc.ui.equity.PlayerInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LibraryTest {
    /**
     * Builds a SavedSpot whose snapshot gives the first seat the card pairs of hero and leaves the
     * second seat empty.
     */
    private fun spot(name: String, hero: String) = SavedSpot(
        name,
        Persistence.encodeEquity(
            EquityUiState(players = listOf(PlayerInput(0, cards = hero.chunked(2).map(Card::parse)), PlayerInput(1, cards = listOf(null, null)))),
        ),
    )

    private fun store(ranges: List<NamedRange>, spots: List<SavedSpot>) = InMemoryStore().apply {
        putString(RangePresets.USER_KEY, RangePresets.encodeUser(ranges))
        putString(SavedSpots.SAVED_KEY, SavedSpots.encode(spots))
    }

    @Test
    fun exportedLibraryMergesIntoAnotherOne() {
        // A name holding a backslash and a spot name holding a line break check that export
        // escapes them and import restores them.
        val exported = EquityViewModel(
            store(listOf(NamedRange("Open \\ BTN", "22+, A2s+"), NamedRange("3bet", "QQ+")), listOf(spot("Line\nbreak", "AhKh"))),
        ).exportLibrary()
        val theirs = store(listOf(NamedRange("3bet", "KK+"), NamedRange("Mine", "AA")), listOf(spot("Old", "QsQd")))
        val vm = EquityViewModel(theirs)
        // importLibrary returns the counts taken from the file: two ranges and one spot.
        assertEquals(2 to 1, vm.importLibrary(exported))
        // Imported ranges replace current ones of the same name; new spots come first.
        val merged = vm.state.value
        // The range kept from before comes first, then the file's ranges in file order. So 3bet
        // moves to the end and carries the imported QQ+.
        assertEquals(listOf("Mine" to "AA", "Open \\ BTN" to "22+, A2s+", "3bet" to "QQ+"), merged.userRanges.map { it.name to it.notation })
        assertEquals(listOf("Line\nbreak", "Old"), merged.savedSpots.map { it.name })
        // The store holds the same lists as the state, so the merge was saved as well as shown.
        assertEquals(merged.savedSpots, SavedSpots.decode(theirs.getString(SavedSpots.SAVED_KEY)))
        assertEquals(merged.userRanges, RangePresets.decodeUser(theirs.getString(RangePresets.USER_KEY)))
        // The same file again adds nothing; a file that is no library changes nothing.
        vm.importLibrary(exported)
        // Text without a library header gives null, and the check below shows nothing was changed.
        assertNull(vm.importLibrary("some text\nrange\tWide\t22+"))
        assertEquals(merged.userRanges to merged.savedSpots, vm.state.value.let { it.userRanges to it.savedSpots })
    }

    @Test
    fun olderHeaderIsReadAndBrokenLinesAreSkipped() {
        // The v1 header is still read. ZZ+ is not a valid range, "not a spot" is not a valid
        // snapshot, note is an unknown kind, and the short range line lacks a field. That leaves
        // only Wide.
        val legacy = "pokercalc-library-v1\nrange\tWide\t22+\nrange\tBad\tZZ+\nspot\tBroken\tnot a spot\nnote\tx\ty\nrange\tshort\n"
        assertEquals(Library.Content(listOf(NamedRange("Wide", "22+")), emptyList()), Library.decode(legacy))
        // An empty string decodes to null, not to an empty library.
        assertNull(Library.decode(""))
    }
}
