/*
 * Groups agent drafts under a batch id, along with any warnings.
 */
package com.ns.tally.data.api

data class AgentBatchDto(val id: String, val drafts: List<AgentDraftDto>, val warnings: List<String>)
