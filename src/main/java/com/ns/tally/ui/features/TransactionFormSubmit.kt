/*
 * Saves the transaction form by building a draft from the form state with buildDraft and
 * submitting it through the view model. It toggles busy around the work. On success the form
 * closes. Otherwise it records whether the stored draft is flagged unknown and shows the state
 * message.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

suspend fun submitTransactionForm(vm: NsViewModel, onClose: () -> Unit, id: String, busy: MutableState<Boolean>,
 error: MutableState<String>, s: NsState, target: FormTarget, unknown: MutableState<Boolean>, operation: String,
 fields: List<JSONObject>, initial: JSONObject, accounts: List<JSONObject>, kind: MutableState<String>,
 amount: MutableState<String>, account: MutableState<String>, memo: MutableState<String>, date: MutableState<String>,
 schema: MutableState<JSONObject>, values: MutableState<JSONObject>, toAccount: MutableState<String>,
 category: MutableState<String>, project: MutableState<String>, merchant: MutableState<String>,
 member: MutableState<String>) {
    // Clearing the error first stops a stale message from a previous attempt from showing during
    // this one.
    busy.value = true; error.value = ""
    try {
        // Exceptions from buildDraft or submit reach the catch below, which shows their message or
        // a fixed fallback text when the message is null.
        val draft = buildDraft(vm, id, s, target, unknown, operation, fields, initial, accounts, kind,
            amount, account, memo, date, schema, values, toAccount, category, project, merchant, member)
        if (vm.submit(draft)) onClose() else { unknown.value = vm.repo.db.drafts().get(id)?.unknown == true; error.value = vm.state.value.message }
    } catch (e: Exception) { error.value = e.message ?: "保存失败" } finally { busy.value = false }
}
