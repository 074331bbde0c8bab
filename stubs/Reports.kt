// Stands in for the app's backend in tests and local runs: month reports, field reports and the CSV export.
package com.ns.tally.stub

import java.math.BigDecimal
import java.time.LocalDate
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

internal fun StubData.reportRoutes(r: Req): Any? = when {
    r.at("GET", "books", "{b}", "reports") -> book(r).report(r.month())
    r.at("GET", "books", "{b}", "reports", "fields", "{f}") -> book(r).fieldReport(r["f"], r.month())
    r.at("GET", "books", "{b}", "export") -> Csv(book(r).csv(r.month()))
    else -> null
}

/** The month asked for; without one, all months. */
fun Req.month(): String? = q("month")?.let(::parseMonth)

/** Running totals of a group of transactions. */
private class Sums {
    var count = 0
    var income = 0L
    var expense = 0L
    var refund = 0L
    fun add(t: Tx) {
        count++
        when (t.kind) { "INCOME" -> income += t.amount; "EXPENSE" -> expense += t.amount; "REFUND" -> refund += t.amount }
    }
    val net get() = expense - refund
}

fun Book.report(month: String?): JSONObject {
    val list = inMonth(month)
    val all = Sums().apply { list.forEach(::add) }
    val balances = accounts.values.filter { it.enabled }.map { balance(it) }
    val assets = balances.filter { it > 0 }.sum()
    val liabilities = -balances.filter { it < 0 }.sum()
    val categories = LinkedHashMap<String, Sums>()
    list.filter { (it.kind == "EXPENSE" || it.kind == "REFUND") && it.categoryId != null }
        .forEach { categories.getOrPut(it.categoryId!!) { Sums() }.add(it) }
    val byCategory = categories.map { (id, s) ->
        jsonOf("categoryId" to id, "name" to (rows.getValue("categories")[id]?.name ?: "已删除分类"), "amount" to s.net.toString(), "count" to list.count { it.kind == "EXPENSE" && it.categoryId == id })
    }.sortedWith(compareByDescending<JSONObject> { it.getString("amount").toLong() }.thenBy { it.getString("name") })
    val daily = TreeMap<LocalDate, LongArray>()
    list.filter { it.kind == "INCOME" || it.kind == "EXPENSE" }.forEach {
        val day = daily.getOrPut(it.occurredAt.atZone(SHANGHAI).toLocalDate()) { LongArray(2) }
        if (it.kind == "INCOME") day[0] += it.amount else day[1] += it.amount
    }
    return jsonOf(
        "income" to all.income.toString(), "expense" to all.expense.toString(), "refund" to all.refund.toString(),
        "netExpense" to all.net.toString(), "surplus" to (all.income - all.net).toString(),
        "assets" to assets.toString(), "liabilities" to liabilities.toString(), "netAssets" to (assets - liabilities).toString(),
        "count" to list.size, "byCategory" to JSONArray(byCategory),
        "daily" to JSONArray(daily.map { (d, v) -> jsonOf("date" to d.toString(), "income" to v[0].toString(), "expense" to v[1].toString()) }),
        "byProject" to dimension(list, "projects") { it.projectId },
        "byProjectGroup" to dimension(list, "project-groups") { t -> rows.getValue("projects").find(t.projectId)?.parentId?.takeIf { it.isNotEmpty() } },
        "byMerchant" to dimension(list, "merchants") { it.merchantId },
        "byMember" to dimension(list, "ledger-members") { it.memberId },
    )
}

/** One row per set value of a dimension, largest net expense first. */
private fun Book.dimension(list: List<Tx>, collection: String, key: (Tx) -> String?): JSONArray {
    val groups = LinkedHashMap<String, Sums>()
    list.forEach { t -> key(t)?.let { groups.getOrPut(it) { Sums() }.add(t) } }
    return JSONArray(groups.map { (id, s) ->
        jsonOf(
            "id" to id, "name" to (rows.getValue(collection)[id]?.name ?: "已删除"), "count" to s.count,
            "income" to s.income.toString(), "expense" to s.expense.toString(), "refund" to s.refund.toString(),
            "netExpense" to s.net.toString(), "surplus" to (s.income - s.net).toString(),
        )
    }.sortedWith(compareByDescending<JSONObject> { it.getString("netExpense").toLong() }.thenBy { it.getString("name") }))
}

/** Totals per value of one custom field over the month's transactions that carry it. */
private fun Book.fieldReport(fieldId: String, month: String?): JSONObject {
    val field = fieldDef(fieldId) ?: fail(404, "字段不存在")
    val type = field.optString("type")
    val options = field.optJSONArray("options")?.objects().orEmpty()
    val groups = LinkedHashMap<String, Sums>()
    var sum = BigDecimal.ZERO
    inMonth(month).forEach { t ->
        val value = valueText(t.fields.opt(fieldId)).takeIf { it.isNotEmpty() } ?: return@forEach
        groups.getOrPut(value) { Sums() }.add(t)
        value.toBigDecimalOrNull()?.let { sum += it }
    }
    val label = { v: String ->
        when (type) {
            "select" -> options.firstOrNull { it.optString("id") == v }?.optString("label") ?: v
            "boolean" -> if (v == "true") "是" else "否"
            else -> v
        }
    }
    val out = JSONObject().put("groups", JSONArray(groups.entries.sortedWith(compareByDescending<Map.Entry<String, Sums>> { it.value.count }.thenBy { it.key }).map { (v, s) ->
        jsonOf("value" to v, "label" to label(v), "count" to s.count, "income" to s.income.toString(), "expense" to s.expense.toString(), "refund" to s.refund.toString())
    }))
    if (type == "integer" || type == "decimal") out.put("numericSum", sum.toPlainString())
    return out
}

/** The month's transactions as CSV, oldest first. */
fun Book.csv(month: String?): String {
    val out = StringBuilder("id,type,amount_minor,amount_yuan,occurred_at,account,category,memo,original_id\n")
    inMonth(month).sortedWith(compareBy({ it.occurredAt }, { it.seq })).forEach { t ->
        listOf(
            t.id, t.kind, t.amount.toString(), yuan(t.amount), t.occurredAt.toString(), accounts[t.accountId]?.name.orEmpty(),
            path("categories", t.categoryId).orEmpty(), t.memo, t.originalId.orEmpty(),
        ).joinTo(out, ",") { cell(it) }
        out.append('\n')
    }
    return out.toString()
}

private fun cell(v: String): String = if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
