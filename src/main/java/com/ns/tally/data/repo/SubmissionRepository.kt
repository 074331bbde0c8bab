/*
 * Sends one stored draft. The draft is marked unknown before sending, so an interrupted send stays
 * flagged; success removes it, and a status below 500 restores its earlier flag.
 */
package com.ns.tally.data.repo

import java.io.IOException

class SubmissionRepository(
    private val store: DraftStore,
    private val send: suspend (String, String, String) -> String,
) {
    suspend fun submit(id: String): SubmitResult {
        val draft = store.get(id) ?: return SubmitResult.Failed(404, "草稿不存在")
        store.put(draft.copy(unknown = true))
        val response = try {
            send(draft.path, draft.method, draft.body)
        } catch (failure: HttpFailure) {
            // HttpFailure is an IOException, so it must be caught first; a status of 500 or above
            // keeps the unknown flag.
            if (failure.status >= 500) return SubmitResult.Unknown(failure.message)
            store.put(draft.copy(unknown = draft.unknown))
            return SubmitResult.Failed(failure.status, failure.message)
        } catch (error: IOException) {
            return SubmitResult.Unknown("入账结果暂未确认。请联网后核对，重试会复用原操作标识。")
        }
        store.remove(id)
        return SubmitResult.Confirmed(response)
    }
}
