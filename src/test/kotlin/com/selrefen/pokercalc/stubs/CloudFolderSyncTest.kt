/*
 * Builds two SyncedKeyValueStore instances, each over its own InMemoryStore, sharing one temporary
 * folder through FolderCloudStore. A spot list written through the first must be readable from the
 * second once CloudSync.changes has emitted.
 */
package com.selrefen.pokercalc.stubs

import com.selrefen.pokercalc.data.CloudSync
import com.selrefen.pokercalc.data.InMemoryStore
import com.selrefen.pokercalc.data.Persistence
import com.selrefen.pokercalc.data.SavedSpot
import com.selrefen.pokercalc.data.SavedSpots
import com.selrefen.pokercalc.data.SyncedKeyValueStore
import com.selrefen.pokercalc.ui.equity.EquityUiState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CloudFolderSyncTest {

    @Test
    fun aSpotSavedInOneCopyAppearsInTheOther() = runBlocking {
        // Two copies of the app, each with its own settings, sharing one cloud folder.
        val folder: File = Files.createTempDirectory("cloud").toFile()
        // The short poll interval keeps the wait for the other copy well inside the 5 second
        // timeout.
        val first = SyncedKeyValueStore(InMemoryStore(), FolderCloudStore(folder, pollMillis = 50))
        val second = SyncedKeyValueStore(InMemoryStore(), FolderCloudStore(folder, pollMillis = 50))
        val spot = SavedSpot("AA vs KK", Persistence.encodeEquity(EquityUiState()))
        // The library reloads on this signal (CloudChangesEffect).
        val announced = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { CloudSync.changes.first() } }
        first.putString(SavedSpots.SAVED_KEY, SavedSpots.encode(listOf(spot)))
        announced.await()
        // Read through the second store, which was never written to directly.
        assertEquals(listOf(spot), SavedSpots.decode(second.getString(SavedSpots.SAVED_KEY)))
        folder.deleteRecursively()
        // runBlocking returns its last expression, and deleteRecursively returns a Boolean, so
        // Unit keeps the test's return type Unit.
        Unit
    }
}
