/*
 * Bundles a filter, a selection map and column names as read-only properties.
 */
package com.ns.tally.data.api

data class XlsxExportInput(
    val filter: TransactionFilter,
    val selection: Map<String, Any?>,
    val columns: List<String>,
)
