package com.ns.tally.ui.features

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.ns.tally.data.repo.objects
import com.ns.tally.domain.AgentDraftState
import com.ns.tally.domain.agentReviewIssues
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.str

import org.json.JSONObject

/**
 * Card for one agent draft: an editable copy of its proposal together with the
 * review issues found for it.
 */
@Composable
private fun AgentCard(
    d: JSONObject,
    s: NsState,
    busy: Boolean,
    revise: (JSONObject) -> Unit,
    confirm: () -> Unit,
    cancel: () -> Unit,
) {
    // Copied through a string round trip, so edits never change d. Without a remember key, the
    // copy keeps its first value even if d later changes.
    val proposal = remember { mutableStateOf(JSONObject(d.getJSONObject("proposal").toString())) }
    val amount = remember {
        // Holds the formatted amount with commas stripped, or empty when the proposal has none.
        mutableStateOf(proposal.value.str("amount").takeIf { it.isNotEmpty() }?.let { Money.format(proposal.value.str("amount")).replace(",", "") } ?: "")
    }
    val error = remember { mutableStateOf("") }
    val dirty = remember { mutableStateOf(false) }
    val status = d.str("status")
    val editable = AgentDraftState.editable(status) && !busy
    val data = s.data.json
    val basic = data?.optJSONObject("basic-data")
    val accounts = data?.optJSONArray("accounts")?.objects().orEmpty()
    val categories = basic?.optJSONArray("categories")?.objects().orEmpty()
    val fields = data?.optJSONObject("fields")?.optJSONArray("fields")?.objects().orEmpty()
    // Recomputed on each recomposition from the current edits; mutable so the server errors below
    // can be added.
    val issues = agentReviewIssues(proposal.value, amount.value, accounts, categories, fields).toMutableMap()
    if (!dirty.value) {
        // Until the user edits the draft, server field errors fill in keys
        // that have no local issue.
        d.optJSONObject("fieldErrors")?.let { serverErrors ->
            serverErrors.keys().forEach { key -> if (key !in issues) issues[key] = serverErrors.optString(key) }
        }
    }
    NsCard {
        agentCardContent(status, d, issues, editable, data, revise, proposal, dirty, amount, basic, error, cancel, busy, confirm, this)
    }
}

private fun readProposal(proposal: MutableState<JSONObject>) = proposal.value
private fun readError(error: MutableState<String>) = error.value
private fun writeError(error: MutableState<String>, value: String) { error.value = value }
private fun writeProposal(proposal: MutableState<JSONObject>, value: JSONObject) { proposal.value = value }
private fun readDirty(dirty: MutableState<Boolean>) = dirty.value
private fun writeDirty(dirty: MutableState<Boolean>, value: Boolean) { dirty.value = value }
private fun readAmount(amount: MutableState<String>) = amount.value
private fun writeAmount(amount: MutableState<String>, value: String) { amount.value = value }

private fun edit(proposal: MutableState<JSONObject>, dirty: MutableState<Boolean>, k: String, v: Any?) {
    // Copies before put so the state gets a new instance; changing the held object in place would
    // not trigger recomposition. A null v removes the key.
    val edited = JSONObject(readProposal(proposal).toString()).put(k, v)
    writeProposal(proposal, edited)
    // Once dirty, server fieldErrors are no longer merged into the issues.
    writeDirty(dirty, true)
}
