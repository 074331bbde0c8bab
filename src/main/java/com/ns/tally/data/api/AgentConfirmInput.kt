/*
 * Sends a confirmation paired with a base version and content hash.
 */
package com.ns.tally.data.api

data class AgentConfirmInput(val baseVersion: Int, val contentHash: String, val confirmation: String)
