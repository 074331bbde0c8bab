/*
 * Deletes a transaction by submitting a DELETE draft for its path through the view model, and sets
 * the busy flag for the duration. On success the detail closes. On failure the state message is
 * copied into the error field.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.data.local.Draft
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

suspend fun submitTransactionDetail(entry: JSONObject, operation: String, draftId: String, vm: NsViewModel,
 s: NsState, onClose: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String>) {
    busy.value = true
    try {
        // optInt yields 0 when the entry has no version, so baseVersion is then 0.
        val body = JSONObject().put("baseVersion", entry.optInt("version")).put("operationId", operation)
        // The `!!` throws when no session is stored. There is no catch, so the exception
        // propagates after finally resets busy.
        val userId = vm.session.read()!!.getString("userId")
        val draft = Draft(draftId, userId, s.book, "/books/${s.book}/transactions/${entry.str("id")}", "DELETE", body.toString(), false)
        val submitted = vm.submit(draft)
        if (submitted) onClose() else {
            error.value = vm.state.value.message
            // A stored draft marked unknown closes the detail and reloads the first page
            if (vm.repo.db.drafts().get(draftId)?.unknown == true) { onClose(); vm.page(1) }
        }
    } finally { busy.value = false }
}
