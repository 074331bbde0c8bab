/*
 * Sends a DELETE for the previewed row, then on success clears the pending deletion and refreshes;
 * busy stays true until the call settles.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

internal suspend fun confirmDelete(
    vm: NsViewModel,
    state: NsState,
    d: JSONObject,
    busy: MutableState<Boolean>,
    collection: MutableState<String>,
    replacement: MutableState<String>,
    deleting: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        // Copying d through toString keeps replacementId out of the preview object still held in
        // deleting.
        vm.call(
            "/books/${state.book}/${collection.value}/${d.str("id")}",
            "DELETE",
            JSONObject(d.toString()).put("replacementId", replacement.value)
        )
        deleting.value = null
        vm.refresh()
    } catch (e: Exception) {
        error.value = e.message ?: "删除失败，请重新预检"
        // Clearing on failure too forces a fresh preview before another attempt.
        deleting.value = null
    } finally {
        busy.value = false
    }
}
