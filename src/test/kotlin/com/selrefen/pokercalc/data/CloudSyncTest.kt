package com.selrefen.pokercalc.data

import com.selrefen.pokercalc.data.CloudSync.Resolution
import com.selrefen.pokercalc.engine.Card
import com.selrefen.pokercalc.ui.equity.EquityUiState
import com.selrefen.pokercalc.ui.equity.PlayerInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CloudSyncTest {
    private fun spot(name: String, hero: String) = SavedSpot(
        name,
        Persistence.encodeEquity(
            EquityUiState(players = listOf(PlayerInput(0, cards = hero.chunked(2).map(Card::parse)), PlayerInput(1, cards = listOf(null, null)))),
        ),
    )

    @Test
    fun resolvePicksOneOutcome() {
        val key = RangePresets.USER_KEY
        // No cloud value: pushed, but not on first contact.
        assertEquals(Resolution(null, "a\tAA"), CloudSync.resolve(key, "a\tAA", null, firstContact = false))
        assertEquals(Resolution(null, null), CloudSync.resolve(key, "a\tAA", null, firstContact = true))
        assertEquals(Resolution(null, null), CloudSync.resolve(key, "a\tAA", "a\tAA", firstContact = true))
        // After first contact, or with nothing local, the cloud wins.
        assertEquals(Resolution("b\tKK", null), CloudSync.resolve(key, "a\tAA", "b\tKK", firstContact = false))
        assertEquals(Resolution("b\tKK", null), CloudSync.resolve(key, null, "b\tKK", firstContact = true))
        // First contact with both sides: the union goes both ways.
        val merged = "b\tKK\na\tAA"
        assertEquals(Resolution(merged, merged), CloudSync.resolve(key, "a\tAA", "b\tKK", firstContact = true))
        // A cloud that already holds everything local gets no push.
        assertEquals(Resolution("a\tQQ", null), CloudSync.resolve(key, "a\tAA", "a\tQQ", firstContact = true))
    }

    @Test
    fun mergeKeepsTheUnionCloudFirst() {
        val cloud = listOf(spot("C", "AhKh"), spot("Both", "QsQd"))
        val local = listOf(spot("Both", "QsQd"), spot("L", "7c7d"))
        val spots = CloudSync.merge(SavedSpots.SAVED_KEY, SavedSpots.encode(local), SavedSpots.encode(cloud))
        assertEquals(listOf("C", "Both", "L"), SavedSpots.decode(spots).map { it.name })
        // A local range loses to a cloud range of the same name; unknown keys take the cloud.
        assertEquals("x\tAA\ny\t22+", CloudSync.merge(RangePresets.USER_KEY, "x\tKK\ny\t22+", "x\tAA"))
        assertEquals("cloud", CloudSync.merge("other", "local", "cloud"))
    }
}
