/*
 * Draft status checks: READY or NEEDS_INPUT may be edited, but only READY with zero missing items
 * and not dirty may be confirmed.
 */
package com.ns.tally.domain

object AgentDraftState {
    fun editable(status: String): Boolean = status == "READY" || status == "NEEDS_INPUT"

    fun canConfirm(status: String, missing: Int, dirty: Boolean = false): Boolean =
        status == "READY" && missing == 0 && !dirty
}
