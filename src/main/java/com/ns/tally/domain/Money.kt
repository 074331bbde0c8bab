/*
 * Converts amount text into minor units, hundredths kept as decimal strings, and back. parse
 * accepts at most two decimals and only values that fit in a Long.
 */
package com.ns.tally.domain

import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat

object Money {
    fun parse(value: String): String {
        require(Regex("-?\\d+(\\.\\d{1,2})?").matches(value) && value.length <= 23) {
            "请输入最多两位小数的金额"
        }
        // "-12.5" moves two places to -1250 and is returned as "-1250".
        val minor = BigDecimal(value).movePointRight(2).toBigIntegerExact()
        require(minor >= BigInteger.valueOf(Long.MIN_VALUE) && minor <= BigInteger.valueOf(Long.MAX_VALUE)) {
            "金额超出范围"
        }
        return minor.toString()
    }

    /**
     * Formatting adds grouping; "123456" gives "1,234.56".
     */
    fun format(minor: String) = DecimalFormat("#,##0.00").format(BigDecimal(BigInteger(minor), 2))

    fun yuan(minor: String) = BigDecimal(BigInteger(minor), 2).toPlainString()
}
