/*
 * Immutable UI snapshot of the selected book and month, its loaded data, active filters and
 * transient busy, message and page status; every field has a default, so `NsState()` is a valid
 * empty state.
 */
package com.ns.tally.ui

import com.ns.tally.data.repo.BookState
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

data class NsState(
    val signedIn: Boolean = false,
    val books: List<JSONObject> = emptyList(),
    val book: String = "",
    val month: String = YearMonth.now(ZoneId.of("Asia/Shanghai")).toString(),
    val data: BookState = BookState(),
    val ledgerFilters: Map<String, String> = emptyMap(),
    val dimensionFilters: Map<String, String> = emptyMap(),
    val categoryFilter: String = "",
    val categoryExact: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val page: Int = 0,
)
