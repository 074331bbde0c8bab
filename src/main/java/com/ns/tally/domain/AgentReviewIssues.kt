/*
 * Checks a draft transaction payload against the given accounts, categories and custom fields, and
 * returns a map from field key to message in check order, so an empty map means nothing to fix.
 * Each key gets at most one message, and custom-field keys take the form fields.<id>.
 */
package com.ns.tally.domain

import java.math.BigInteger
import java.time.Instant
import org.json.JSONObject

fun agentReviewIssues(
    payload: JSONObject,
    amount: String,
    accounts: List<JSONObject>,
    categories: List<JSONObject>,
    fields: List<JSONObject>
): Map<String, String> {
    val issues = linkedMapOf<String, String>()
    val kind = payload.optString("kind")
    if (kind !in listOf("EXPENSE", "INCOME", "TRANSFER")) issues["kind"] = "请选择收入、支出或转账"
    // Any failure while parsing the amount counts as zero, so text like "abc" is reported the same
    // way as "0".
    val minor = runCatching { BigInteger(Money.parse(amount)) }.getOrNull() ?: BigInteger.ZERO
    if (minor.signum() <= 0) issues["amount"] = "请填写大于0的实际金额（最多两位小数）"
    if (accounts.none { it.optString("id") == payload.optString("accountId") && it.optBoolean("enabled", true) })
        issues["accountId"] = "请选择可用的支付账户"
    var current = categories.firstOrNull { it.optString("id") == payload.optString("categoryId") }
    // The category starts valid only if its kind matches the payload kind; the ancestor walk below
    // can still clear this flag.
    var validCategory = current != null && current.optString("kind") == kind
    val seen = mutableSetOf<String>()
    // Every ancestor of the category must exist, be enabled and not form a cycle.
    while (current != null) {
        if (!current.optBoolean("enabled", true) || !seen.add(current.optString("id"))) {
            validCategory = false
            break
        }
        // isNull is true for both a JSON null and an absent parentId, so either one ends the walk
        // at a root.
        val parent = if (current.isNull("parentId")) "" else current.optString("parentId")
        if (parent.isEmpty()) break
        current = categories.firstOrNull { it.optString("id") == parent }
        if (current == null) validCategory = false
    }
    if (kind == "TRANSFER" &&
        (accounts.none { it.optString("id") == payload.optString("toAccountId") && it.optBoolean("enabled", true) } ||
            payload.optString("accountId") == payload.optString("toAccountId"))
    ) issues["toAccountId"] = "请选择不同的可用转入账户"
    // Transfers skip the category check, so only the destination account rule applies to them.
    if (kind != "TRANSFER" && !validCategory) issues["categoryId"] = "请选择对应的用途分类"
    if (!payload.optBoolean("timeConfirmed") ||
        runCatching { Instant.parse(payload.optString("occurredAt")) }.isFailure
    ) issues["occurredAt"] = "请核对具体时间并勾选采用"
    val check = payload.optJSONObject("fields") ?: JSONObject()
    fields.forEach { field ->
        if (!field.optBoolean("enabled", true) ||
            field.optJSONArray("kinds")?.toString()?.contains(kind) != true) return@forEach
        val id = field.optString("id")
        // A key present in the payload overrides the field default, even when its value is empty.
        val value = if (check.has(id)) check.opt(id) else field.opt("defaultValue")
        if (field.optBoolean("required") && (value == null || value == JSONObject.NULL || value == ""))
            issues["fields.$id"] = "请填写${field.optString("label")}"
    }
    return issues
}
