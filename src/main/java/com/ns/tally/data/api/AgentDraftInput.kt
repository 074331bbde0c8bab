/*
 * Pairs free text with a request identifier in one immutable value.
 */
package com.ns.tally.data.api

data class AgentDraftInput(
    val requestId: String,
    val text: String,
)
