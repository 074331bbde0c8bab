/*
 * Checks the query string ledgerQuery builds. Month comes first, then the known filters in a fixed
 * order whatever the map order. Blank values and unknown keys are dropped, text is form-encoded,
 * and amount bounds are turned from yuan text into minor units, so 20.5 becomes 2050.
 */
package com.ns.tally.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LedgerQueryTest {
    @Test
    fun monthFirstThenTheSetFiltersEncodedWithAmountsInMinorUnits() {
        val filters = mapOf(
            "maxAmountText" to "20.5", "kind" to "EXPENSE", "accountId" to "", "search" to "早 &",
            "minAmountText" to "10", "projectId" to "none", "unknown" to "x",
        )
        assertEquals(
            "month=2026-12&search=%E6%97%A9+%26&kind=EXPENSE&projectId=none&minAmount=1000&maxAmount=2050",
            ledgerQuery("2026-12", filters),
        )
        assertEquals("month=2026-12", ledgerQuery("2026-12", emptyMap()))
    }

    @Test
    fun anAmountBoundThatIsNoAmountIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { ledgerQuery("2026-12", mapOf("minAmountText" to "1.234")) }
    }
}
