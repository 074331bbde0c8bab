/*
 * Builds a draft from the transaction form's current state and saves it through the repository,
 * then shows a confirmation message and closes the form. If anything fails, the form stays open
 * and the error is written to its error state.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

internal suspend fun saveDraftAndClose(
    vm: NsViewModel, onClose: () -> Unit, id: String, state: NsState, target: FormTarget, unknown: MutableState<Boolean>,
    operation: String, fields: List<JSONObject>, initial: JSONObject, accounts: List<JSONObject>, txKind: MutableState<String>,
    amount: MutableState<String>, account: MutableState<String>, memo: MutableState<String>, date: MutableState<String>,
    schema: MutableState<JSONObject>, values: MutableState<JSONObject>,
    refAccount: MutableState<String>, category: MutableState<String>, project: MutableState<String>, merchant: MutableState<String>, member: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        // buildDraft runs inside the try, so its exceptions are reported the same way as a failed
        // save.
        vm.repo.saveDraft(buildDraft(vm, id, state, target, unknown, operation, fields, initial, accounts, txKind, amount, account, memo, date, schema, values, refAccount, category, project, merchant, member))
        vm.message("草稿已保存在本机，尚未入账")
        // onClose runs only after saveDraft returns, so a failed save never closes the form.
        onClose()
    } catch (e: Exception) {
        // An exception with a null message falls back to a fixed failure text.
        error.value = e.message ?: "草稿保存失败"
    }
}
