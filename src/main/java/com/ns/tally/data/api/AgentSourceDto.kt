/*
 * Identifies a draft by its id, version number and content hash string.
 */
package com.ns.tally.data.api

data class AgentSourceDto(
    val draftId: String,
    val version: Int,
    val contentHash: String,
)
