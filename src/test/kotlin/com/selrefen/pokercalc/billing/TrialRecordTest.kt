/*
 * Tests TrialRecord's text encoding, its day counting around the end of a trial, and how
 * WorkerTrialService turns replies into records. The service gets a machine hash, a platform name
 * and a function from path and JSON body to a status and body pair, or null. The tests pass that
 * function as a lambda, so no network is involved.
 */
package com.selrefen.pokercalc.billing

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrialRecordTest {
    @Test
    fun recordRoundTripsAndRejectsMalformedText() {
        val record = TrialRecord(1_700_000_000, 1_700_604_800, synced = true)
        assertEquals(record, TrialRecord.decode(record.encode()))
        assertEquals(TrialRecord.local(5), TrialRecord.decode(TrialRecord.local(5).encode()))
        // Each of these decodes to null: no text, an empty string, another version prefix, a
        // missing last field, a non-numeric start, and a trailing empty field.
        listOf(null, "", "v2;1;2;synced", "v1;1;2", "v1;x;2;local", "v1;1;2;local;").forEach {
            assertNull(TrialRecord.decode(it), "$it")
        }
    }

    @Test
    fun daysLeftRoundUpAndTheEndIsOver() {
        val t = TrialRecord.local(0)
        // A local trial starting at 0 shows 7 days at its start.
        assertEquals(7, t.daysLeft(0))
        // daysLeft rounds up, so DAY plus one before the end still counts 2 days, while exactly
        // DAY before counts 1.
        assertEquals(2, t.daysLeft(t.endsAt - TrialRecord.DAY - 1))
        assertEquals(1, t.daysLeft(t.endsAt - TrialRecord.DAY))
        // active holds up to endsAt - 1 and is false at endsAt itself, where daysLeft is 0.
        assertTrue(t.active(t.endsAt - 1))
        assertFalse(t.active(t.endsAt))
        assertEquals(0, t.daysLeft(t.endsAt))
    }

    @Test
    fun workerAnswersBecomeSyncedRecords() = runBlocking {
        var sent = ""
        val worker = WorkerTrialService("hash", "linux") { path, body ->
            sent = "$path $body"
            // endsAt arrives as the double 604900.0 and still becomes the whole number 604_900 in
            // the record.
            200 to """{"startedAt": 100, "endsAt": 604900.0}"""
        }
        assertEquals(TrialRecord(100, 604_900, synced = true), worker.start(100))
        // The request posts to /v1/trial with the hash, the platform and the offline start value
        // passed as startedAt.
        assertEquals("""/v1/trial {"machineHash":"hash","platform":"linux","startedAt":100}""", sent)
        // A refusal, an unreadable answer or no answer gives no trial.
        assertNull(WorkerTrialService("h", "p") { _, _ -> 403 to """{"error":"used"}""" }.start(null))
        assertNull(WorkerTrialService("h", "p") { _, _ -> 200 to "{oops" }.start(null))
        assertNull(WorkerTrialService("h", "p") { _, _ -> null }.start(null))
    }
}
