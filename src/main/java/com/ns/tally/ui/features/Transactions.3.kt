package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ns.tally.data.local.Draft
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import java.net.URLEncoder
import org.json.JSONObject

private fun readDimensions(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun writeDimensions(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun readRows(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun writeRows(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

private fun readCursor(state: MutableState<String>): String = state.value

private fun writeCursor(state: MutableState<String>, s: String) { state.value = s }

private fun readSearch(state: MutableState<String>): String = state.value

private fun writeSearch(state: MutableState<String>, s: String) { state.value = s }

private fun readKind(state: MutableState<String>): String = state.value

private fun writeKind(state: MutableState<String>, s: String) { state.value = s }

private fun readAccount(state: MutableState<String>): String = state.value

private fun writeAccount(state: MutableState<String>, s: String) { state.value = s }

private fun readCategory(state: MutableState<String>): String = state.value

private fun writeCategory(state: MutableState<String>, s: String) { state.value = s }

private fun readMin(state: MutableState<String>): String = state.value

private fun writeMin(state: MutableState<String>, s: String) { state.value = s }

private fun readMax(state: MutableState<String>): String = state.value

private fun writeMax(state: MutableState<String>, s: String) { state.value = s }

private fun readField(state: MutableState<String>): String = state.value

private fun writeField(state: MutableState<String>, s: String) { state.value = s }

private fun readValue(state: MutableState<String>): String = state.value

private fun writeValue(state: MutableState<String>, s: String) { state.value = s }

private fun readFilters(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilters(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readExact(state: MutableState<Boolean>): Boolean = state.value

private fun writeExact(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Saves the current ledger filters, including the dimension filters, for the active book.
private fun rememberFilters(
    vm: NsViewModel,
    s: NsState,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    min: MutableState<String>,
    max: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>
) {
    // Map `+` lets a dimension entry override a fixed key such as "search". Empty values are saved
    // as well, unlike in the query.
    vm.rememberLedgerFilters(
        s.book,
        mapOf(
            "search" to search.value,
            "kind" to kind.value,
            "accountId" to account.value,
            "categoryId" to category.value,
            "minAmountText" to min.value,
            "maxAmountText" to max.value,
            "fieldId" to field.value,
            "fieldValue" to value.value
        ) + dimensions.value
    )
}

private fun draftsOf(drafts: State<List<Draft>>): List<Draft> = drafts.value

private fun query(
    s: NsState,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>,
    exact: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>
): String {
    val params = mutableMapOf("month" to s.month, "limit" to "100")
    listOf(
        "search" to readSearch(search),
        "kind" to readKind(kind),
        "accountId" to readAccount(account),
        "categoryId" to readCategory(category),
        "fieldId" to readField(field),
        "fieldValue" to readValue(value)
    ).forEach { (key, item) -> if (item.isNotEmpty()) params[key] = item }
    // Dimension filters go in after the fixed filters, so a dimension with the same key as a fixed
    // parameter replaces it. Dimensions with empty values are left out.
    readDimensions(dimensions).forEach { (key, item) -> if (item.isNotEmpty()) params[key] = item }
    // The scope is sent only when a category is chosen. Without one, the exact toggle has no
    // effect.
    if (readCategory(category).isNotEmpty()) params["categoryScope"] = if (readExact(exact)) "exact" else "descendants"
    // A min or max text that Money.parse rejects throws here. Because this runs inside
    // loadTransactions' try, the error is shown as a message.
    if (readMin(min).isNotEmpty()) params["minAmount"] = Money.parse(readMin(min))
    if (readMax(max).isNotEmpty()) params["maxAmount"] = Money.parse(readMax(max))
    // Only values are URL-encoded, so keys must already be URL-safe. "month" and "limit" are
    // always present.
    return params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
}

private fun loadTransactions(
    vm: NsViewModel,
    s: NsState,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>,
    exact: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    filters: MutableState<Boolean>,
    more: Boolean = false
) {
    vm.launch {
        writeLoading(loading, true)
        try {
            // The cursor is added only when loading more, and it is always the one saved from the
            // previous response.
            val path = "/books/${s.book}/transactions?${query(s, search, kind, account, category, field, value, dimensions, exact, min, max)}" + if (more) "&cursor=${URLEncoder.encode(readCursor(cursor), "UTF-8")}" else ""
            val response = JSONObject(vm.call(path))
            // A load-more request appends to the current rows. A fresh load replaces them,
            // starting from an empty list.
            val current = if (more) readRows(rows) else emptyList()
            writeRows(rows, current + response.getJSONArray("items").objects())
            writeCursor(cursor, response.str("nextCursor"))
            // The filter panel closes only after a successful load, so it stays open on failure.
            writeFilters(filters, false)
        } catch (e: Exception) {
            // This fallback text is shown when the exception has no message.
            vm.message(e.message ?: "筛选失败")
        } finally {
            // Loading is cleared on both success and failure.
            writeLoading(loading, false)
        }
    }
}
