/*
 * Holds grouped results as loosely typed maps, plus an optional numeric total string.
 */
package com.ns.tally.data.api

data class FieldGroupReport(
    val groups: List<Map<String, Any>>,
    val numericSum: String? = null,
)
