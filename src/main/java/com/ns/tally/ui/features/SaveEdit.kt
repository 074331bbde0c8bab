/*
 * Flips a row's enabled flag on the server with a PATCH and refreshes; failures land in error, and
 * busy is reset either way.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

internal suspend fun saveEdit(
    vm: NsViewModel,
    state: NsState,
    row: JSONObject,
    busy: MutableState<Boolean>,
    collection: MutableState<String>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        // A missing enabled reads as false, so the request sets it true; a missing version sends
        // baseVersion 0.
        vm.call(
            "/books/${state.book}/${collection.value}/${row.str("id")}",
            "PATCH",
            JSONObject().put("enabled", !row.optBoolean("enabled")).put("baseVersion", row.optInt("version"))
        )
        vm.refresh()
    } catch (e: Exception) {
        error.value = e.message ?: "保存失败"
    } finally {
        busy.value = false
    }
}
