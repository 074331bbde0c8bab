/*
 * Checks AgentDraftState: READY and NEEDS_INPUT are editable, while CONFIRMED and CANCELLED are
 * not. canConfirm holds only for READY with a zero count and no dirty flag.
 */
package com.ns.tally.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class AgentDraftStateTest {
    @Test
    fun onlyAReadyCompleteCleanDraftConfirms() {
        assertEquals(listOf(true, true, false, false), listOf("READY", "NEEDS_INPUT", "CONFIRMED", "CANCELLED").map(AgentDraftState::editable))
        assertEquals(true, AgentDraftState.canConfirm("READY", 0))
        assertEquals(false, AgentDraftState.canConfirm("NEEDS_INPUT", 0))
        assertEquals(false, AgentDraftState.canConfirm("READY", 1))
        assertEquals(false, AgentDraftState.canConfirm("READY", 0, dirty = true))
    }
}
