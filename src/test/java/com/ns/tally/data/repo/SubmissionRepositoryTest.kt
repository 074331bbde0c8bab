/*
 * Runs SubmissionRepository.submit against a DraftStore kept in a plain map, with a send lambda
 * whose return value or thrown exception decides the outcome. A returned body gives Confirmed and
 * removes the draft. HttpFailure 409 or 400 gives Failed. HttpFailure 503 or an IOException gives
 * Unknown and leaves the stored draft flagged unknown.
 */
package com.ns.tally.data.repo

import com.ns.tally.data.local.Draft
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SubmissionRepositoryTest {
    private val drafts = mutableMapOf<String, Draft>()
    private val store = object : DraftStore {
        override suspend fun put(draft: Draft) { drafts[draft.id] = draft }
        override suspend fun get(id: String) = drafts[id]
        override suspend fun remove(id: String) { drafts.remove(id) }
    }
    private val draft = Draft("d1", "u1", "b1", "/books/b1/transactions", "POST", """{"operationId":"op1"}""", false)

    /**
     * Each call builds a new repository over the same map, so a flag written by one submit is what
     * the next submit sees. runBlocking lets the suspend submit run in an ordinary test.
     */
    private fun submit(send: suspend (String, String, String) -> String) = runBlocking { SubmissionRepository(store, send).submit("d1") }

    @Test
    fun aConfirmedAnswerRemovesTheDraftThatWasMarkedUnknownWhileSending() {
        drafts["d1"] = draft
        var markedWhileSending = false
        val result = submit { path, method, body ->
            markedWhileSending = drafts["d1"]?.unknown == true
            assertEquals(Triple(draft.path, draft.method, draft.body), Triple(path, method, body))
            """{"id":"t1"}"""
        }
        assertEquals(SubmitResult.Confirmed("""{"id":"t1"}"""), result)
        assertEquals(true, markedWhileSending)
        assertEquals(null, drafts["d1"])
    }

    @Test
    fun aRefusalRestoresTheEarlierFlagWhileALostAnswerKeepsTheDraftUnknown() {
        drafts["d1"] = draft
        assertEquals(SubmitResult.Failed(409, "stale"), submit { _, _, _ -> throw HttpFailure(409, "stale") })
        assertEquals(false, drafts.getValue("d1").unknown)

        assertEquals(SubmitResult.Unknown("down"), submit { _, _, _ -> throw HttpFailure(503, "down") })
        assertEquals(true, drafts.getValue("d1").unknown)

        // Once unknown, a later refusal does not clear it: the first send may still have landed.
        assertEquals(SubmitResult.Failed(400, "bad"), submit { _, _, _ -> throw HttpFailure(400, "bad") })
        assertEquals(true, drafts.getValue("d1").unknown)

        // Puts back the clean draft, so the IOException case starts from unknown = false.
        drafts["d1"] = draft
        val offline = submit { _, _, _ -> throw IOException("no route") }
        assertEquals(true, offline is SubmitResult.Unknown && drafts.getValue("d1").unknown)
    }

    @Test
    fun aMissingDraftFails() {
        // No d1 is stored here, so the test expects Failed(404) without send ever being called.
        assertEquals(SubmitResult.Failed(404, "草稿不存在"), submit { _, _, _ -> error("not sent") })
    }
}
