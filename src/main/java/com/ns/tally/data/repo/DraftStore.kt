/*
 * Draft storage by id that SubmissionRepository reads, rewrites and removes.
 */
package com.ns.tally.data.repo

import com.ns.tally.data.local.Draft

interface DraftStore {
    suspend fun put(draft: Draft)
    suspend fun get(id: String): Draft?
    suspend fun remove(id: String)
}
