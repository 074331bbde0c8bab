/*
 * Fetches the server's deletion preview for a row, adds the row's id, name and kind, and stores it
 * in deleting with replacement reset; busy stays true during the call.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

internal suspend fun previewDelete(
    vm: NsViewModel,
    state: NsState,
    row: JSONObject,
    busy: MutableState<Boolean>,
    collection: MutableState<String>,
    deleting: MutableState<JSONObject?>,
    replacement: MutableState<String>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        // The row's id is added because confirmDelete builds its path from d's id; put replaces
        // any same-named keys from the response.
        val preview = JSONObject(
            vm.call(
                "/books/${state.book}/${collection.value}/${row.str("id")}/deletion"
            )
        )
            .put("id", row.str("id"))
            .put("name", row.str("name"))
            .put("kind", row.str("kind"))
        deleting.value = preview
        replacement.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "预检失败"
    } finally {
        busy.value = false
    }
}
