/*
 * Pairs a base version number with an optional patch and optional free-text correction.
 */
package com.ns.tally.data.api

data class AgentRevisionInput(
    val baseVersion: Int,
    val patch: AgentProposalPatchDto? = null,
    val correction: String? = null,
)
