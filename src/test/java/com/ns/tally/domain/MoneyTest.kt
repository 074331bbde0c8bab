/*
 * Checks Money. parse turns a yuan amount with at most two decimals into minor units as a string,
 * so 12.5 becomes 1250 and -100 becomes -10000. format and yuan turn minor units back into yuan,
 * and format adds thousands separators.
 */
package com.ns.tally.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MoneyTest {
    @Test
    fun parsesYuanIntoMinorUnitsNegativesIncluded() {
        assertEquals("1250", Money.parse("12.5"))
        assertEquals("1205", Money.parse("12.05"))
        assertEquals("-10000", Money.parse("-100"))
        assertEquals("0", Money.parse("0"))
    }

    @Test
    fun refusesWhatIsNotAnAmountWithAtMostTwoDecimals() {
        listOf("1.234", "", "abc", "1,000", "1e3", " 1", "1.", ".5").forEach { text ->
            val error = assertThrows(IllegalArgumentException::class.java) { Money.parse(text) }
            assertEquals(text, "请输入最多两位小数的金额", error.message)
        }
        // This amount is one minor unit past Long.MAX_VALUE (9223372036854775807), so
        // 9223372036854775808 minor units overflow.
        assertEquals("金额超出范围", assertThrows(IllegalArgumentException::class.java) { Money.parse("92233720368547758.08") }.message)
    }

    @Test
    fun formatsMinorUnitsAsYuan() {
        assertEquals("1,234.50", Money.format("123450"))
        assertEquals("-0.05", Money.format("-5"))
        assertEquals("12.50", Money.yuan("1250"))
    }
}
