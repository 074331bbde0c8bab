/*
 * Holds one report line for a dimension item, with a count and money totals kept as strings.
 */
package com.ns.tally.data.api

data class DimensionReportRow(
    val id: String,
    val name: String,
    val count: Int,
    val income: String,
    val expense: String,
    val refund: String,
    val netExpense: String,
    val surplus: String,
)
