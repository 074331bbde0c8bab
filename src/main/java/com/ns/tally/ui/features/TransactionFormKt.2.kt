package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.data.api.TransactionKind
import com.ns.tally.data.local.Draft
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

@JvmSynthetic
private fun buildBody(
    operation: String,
    fields: List<JSONObject>,
    target: FormTarget,
    initialMap: JSONObject,
    accountItems: List<JSONObject>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    account: MutableState<String>,
    memo: MutableState<String>,
    date: MutableState<String>,
    schema: MutableState<JSONObject>,
    values: MutableState<JSONObject>,
    toAccount: MutableState<String>,
    category: MutableState<String>,
    project: MutableState<String>,
    merchant: MutableState<String>,
    member: MutableState<String>
): JSONObject {
    // Fails early on a kind the API does not know.
    TransactionKind.valueOf(kind.value)
    // An empty amount is sent as zero. The date must parse as a local date-time and is read in the
    // device's time zone.
    val body = JSONObject()
        .put("operationId", operation).put("kind", kind.value)
        .put("amount", Money.parse(amount.value.ifEmpty { "0" })).put("accountId", account.value)
        .put("memo", memo.value).put("occurredAt", LocalDateTime.parse(date.value).atZone(ZoneId.systemDefault()).toInstant().toString())
        .put("schemaVersion", schema.value.getInt("version"))

    // Entered values win over field defaults; fields with neither are left out.
    val fieldMap = JSONObject()
    fields.forEach { field ->
        val id = str(field, "id")
        // The empty string counts as not entered, so a cleared input falls back to the default.
        fieldMap.put(id, if (values.value.has(id) && values.value.opt(id) != "") values.value.get(id) else if (field.has("defaultValue")) field.get("defaultValue") else null)
    }
    body.put("fields", fieldMap)

    if (kind.value == "TRANSFER") {
        body.put("toAccountId", toAccount.value)
    }
    if (kind.value == "EXPENSE" || kind.value == "INCOME") {
        body.put("categoryId", category.value)
    }
    if (kind.value == "REFUND") {
        body.put("originalId", target.refund?.let { str(it, "id") } ?: str(initialMap, "originalId"))
    }
    if (kind.value == "ADJUSTMENT") {
        val selected = accountItems.firstOrNull { str(it, "id") == account.value }
        // With no matching account, put with null drops accountVersion from the body.
        body.put("accountVersion", selected?.getInt("version"))
    }
    if (target.entry != null || initialMap.has("baseVersion")) {
        // The order is initialMap's baseVersion, then the entry's version, then 1. For example,
        // entry version 3 with no stored baseVersion sends 3.
        body.put("baseVersion", initialMap.optInt("baseVersion", target.entry?.optInt("version") ?: 1))
    }
    // An empty selection is sent as an explicit JSON null rather than left out.
    body
        .put("projectId", if (project.value.isEmpty()) JSONObject.NULL else project.value)
        .put("merchantId", if (merchant.value.isEmpty()) JSONObject.NULL else merchant.value)
        .put("memberId", if (member.value.isEmpty()) JSONObject.NULL else member.value)
    return body
}

/** Build the queued mutation. When the form holds an unknown draft, the stored draft is returned as it is. */
@JvmSynthetic
suspend fun buildDraft(
    vm: NsViewModel,
    id: String,
    nsState: NsState,
    target: FormTarget,
    unknown: MutableState<Boolean>,
    operation: String,
    fields: List<JSONObject>,
    initialMap: JSONObject,
    accountItems: List<JSONObject>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    account: MutableState<String>,
    memo: MutableState<String>,
    date: MutableState<String>,
    schema: MutableState<JSONObject>,
    values: MutableState<JSONObject>,
    toAccount: MutableState<String>,
    category: MutableState<String>,
    project: MutableState<String>,
    merchant: MutableState<String>,
    member: MutableState<String>
): Draft {
    // An unknown draft is returned unchanged from storage rather than rebuilt, and this throws if
    // it is no longer stored.
    if (unknown.value) return vm.repo.db.drafts().get(id) ?: error("\u539f\u59cb\u8349\u7a3f\u4e0d\u5b58\u5728")
    val authenticated = vm.session.read()!!
    val owner = authenticated.getString("userId")
    val book = nsState.book
    // A stored draft keeps its path and method. Otherwise book "b1" with entry id "t9" gives
    // "/books/b1/transactions/t9" and PATCH, and no entry gives "/books/b1/transactions" and POST.
    val path = target.draft?.path ?: ("/books/" + nsState.book + "/transactions" + (target.entry?.let { "/" + str(it, "id") } ?: ""))
    val method = target.draft?.method ?: if (target.entry == null) "POST" else "PATCH"
    val body = buildBody(operation, fields, target, initialMap, accountItems, kind, amount, account, memo, date, schema, values, toAccount, category, project, merchant, member).toString()
    return Draft(id, owner, book, path, method, body, false)
}

/**
 * Closing is ignored while busy is set.
 */
@JvmSynthetic private fun closeIfIdle(onClose: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onClose()
}
