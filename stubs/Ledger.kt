// Stands in for the app's backend in tests and local runs: transactions (record, edit, delete, list).
package com.ns.tally.stub

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

val KINDS = setOf("EXPENSE", "INCOME", "TRANSFER", "ADJUSTMENT", "REFUND")

internal fun StubData.ledgerRoutes(r: Req): Any? = when {
    r.at("GET", "books", "{b}", "transactions") -> book(r).list(r)
    r.at("POST", "books", "{b}", "transactions") -> book(r).let { b ->
        b.once(r.body.ref("operationId")?.let { "create:$it" }) {
            b.build(newId("t"), ++b.seq, now(), 1, r.body, null).also { b.commit(null, it) }
        }
    }
    r.at("PATCH", "books", "{b}", "transactions", "{id}") -> book(r).let { b ->
        b.once(r.body.ref("operationId")?.let { "update:${r["id"]}:$it" }) {
            val old = b.live(r["id"])
            r.body.int("baseVersion")?.let { if (it != old.version) fail(409, "流水已被修改，请刷新后重试") }
            b.build(old.id, old.seq, old.createdAt, old.version + 1, r.body, old).also { b.commit(old, it) }
        }
    }
    r.at("DELETE", "books", "{b}", "transactions", "{id}") -> book(r).remove(r["id"], r.body)
    else -> null
}

/** The first answer of an operation, or the new transaction's answer (remembered under `key`). */
private fun Book.once(key: String?, work: () -> Tx): JSONObject {
    key?.let { operations[it] }?.let { return JSONObject(it) }
    val out = txDto(work())
    key?.let { operations[it] = out.toString() }
    return out
}

/** Marks the entry deleted; a repeated operationId answers the first result. */
private fun Book.remove(id: String, b: JSONObject): JSONObject {
    val key = b.ref("operationId")?.let { "delete:$id:$it" }
    key?.let { operations[it] }?.let { return JSONObject(it) }
    val old = live(id)
    b.int("baseVersion")?.let { if (it != old.version) fail(409, "流水已被修改，请刷新后重试") }
    commit(old, old.copy(deleted = true, version = old.version + 1, updatedAt = now()))
    val out = jsonOf("id" to old.id, "deleted" to true)
    key?.let { operations[it] = out.toString() }
    return out
}

private fun Book.live(id: String): Tx = txs[id]?.takeIf { !it.deleted } ?: fail(404, "流水不存在")

/** Stores `new` in place of `old`, raising the version of every account whose balance changes. */
internal fun Book.commit(old: Tx?, new: Tx) {
    setOfNotNull(old?.accountId, old?.toAccountId, new.accountId, new.toAccountId).forEach { id ->
        if ((old?.effectOn(id) ?: 0L) != new.effectOn(id)) accounts[id]?.let { it.version++ }
    }
    txs[new.id] = new
}

private val DIMENSIONS = listOf(Triple("projectId", "projects", "项目"), Triple("merchantId", "merchants", "商家"), Triple("memberId", "ledger-members", "记账成员"))

/** Validates a create or update body (old = the entry being edited) and builds the transaction. */
internal fun Book.build(id: String, seq: Long, createdAt: String, version: Int, b: JSONObject, old: Tx?): Tx {
    val kind = b.text("kind")?.takeIf { it in KINDS } ?: fail(400, "流水类型无效")
    if (old != null && old.kind != kind) fail(400, "不能修改流水类型")
    val amount = minorOrNull(b.text("amount")) ?: fail(400, "金额格式无效")
    if (kind != "ADJUSTMENT" && amount <= 0) fail(400, "金额必须大于0")
    val account = accounts.find(b.ref("accountId")) ?: fail(400, "账户不存在")
    if (!account.enabled && account.id != old?.accountId) fail(400, "账户已停用")
    val occurredAt = parseInstant(b.text("occurredAt")) ?: fail(400, "时间格式无效")
    val memo = b.text("memo").orEmpty()
    if (memo.length > 1000) fail(400, "备注过长")
    var schemaVersion = b.int("schemaVersion") ?: schemas.lastKey()
    if (schemaVersion !in schemas) fail(400, "字段版本不存在")
    var fields = when (val f = b.opt("fields")) {
        null, JSONObject.NULL -> JSONObject()
        is JSONObject -> JSONObject(f.toString()).also { copy -> copy.keys().asSequence().toList().forEach { if (copy.isNull(it)) copy.remove(it) } }
        else -> fail(400, "自定义字段格式无效")
    }
    val dims = DIMENSIONS.map { (key, collection, label) ->
        b.ref(key)?.let { ref -> rows.getValue(collection)[ref]?.id ?: fail(400, "${label}不存在") }
    }.toMutableList()
    var categoryId: String? = null
    var toAccountId: String? = null
    var originalId: String? = null
    var adjustment = 0L
    when (kind) {
        "EXPENSE", "INCOME" -> {
            val c = rows.getValue("categories").find(b.ref("categoryId"))
            if (c == null || c.kind != kind || (!c.enabled && c.id != old?.categoryId)) fail(400, "请选择有效的分类")
            categoryId = c.id
            if (old != null && amount < refunded(old.id)) fail(400, "金额不能小于已退款金额")
        }
        "TRANSFER" -> {
            val to = accounts.find(b.ref("toAccountId"))
            if (to == null || to.id == account.id || (!to.enabled && to.id != old?.toAccountId)) fail(400, "请选择不同的转入账户")
            toAccountId = to.id
        }
        "REFUND" -> {
            val original = txs.find(b.ref("originalId"))?.takeIf { !it.deleted && it.kind == "EXPENSE" } ?: fail(400, "原支出不存在")
            if (old != null && old.originalId != original.id) fail(400, "不能更换退款对应的支出")
            if (amount > original.amount - refunded(original.id, except = old?.id)) fail(400, "退款金额超过可退金额")
            originalId = original.id
            categoryId = original.categoryId
            // Without fields of its own a refund carries the expense's, under the expense's schema version.
            if (fields.length() == 0) { fields = JSONObject(original.fields.toString()); schemaVersion = original.schemaVersion }
            val inherited = listOf(original.projectId, original.merchantId, original.memberId)
            dims.indices.forEach { if (dims[it] == null) dims[it] = inherited[it] }
        }
        "ADJUSTMENT" -> {
            b.int("accountVersion")?.let { if (it != account.version) fail(409, "账户已变动，请刷新后重试") }
            adjustment = amount - (balance(account) - (old?.effectOn(account.id) ?: 0L))
        }
    }
    checkFields(schemas.getValue(schemaVersion), kind, fields)
    return Tx(
        id, seq, kind, amount, account.id, toAccountId, categoryId, originalId, dims[0], dims[1], dims[2],
        occurredAt, memo, schemaVersion, fields, adjustment, version, false, createdAt, if (old == null) createdAt else now(),
    )
}

/**
 * Checks the values against the schema version they are recorded under: a required field of the kind holds a value
 * (its defaultValue counting where the key is absent), and each value has its field's type.
 */
private fun checkFields(schema: JSONArray, kind: String, fields: JSONObject) {
    schema.objects().forEach { field ->
        val id = field.optString("id")
        val label = field.optString("label")
        val value = (if (fields.has(id)) fields.opt(id) else field.opt("defaultValue"))?.takeIf { it != JSONObject.NULL && it != "" }
        val ofKind = field.optBoolean("enabled", true) && field.optJSONArray("kinds")?.let { kinds -> kind in (0 until kinds.length()).map { kinds.optString(it) } } == true
        if (value == null) { if (ofKind && field.optBoolean("required")) fail(400, "请填写$label"); return@forEach }
        val text = value.toString().trim()
        val problem = when (field.optString("type")) {
            "integer" -> "应为整数".takeUnless { text.toBigDecimalOrNull()?.let { it.stripTrailingZeros().scale() <= 0 } == true }
            "decimal" -> "应为数字".takeUnless { text.toBigDecimalOrNull() != null }
            "date" -> "应为日期".takeUnless { value is String && runCatching { LocalDate.parse(text) }.isSuccess }
            "select" -> "的选项无效".takeUnless { field.optJSONArray("options")?.objects().orEmpty().any { it.optBoolean("enabled", true) && it.optString("id") == value } }
            "boolean" -> "应为是或否".takeUnless { value is Boolean || text == "true" || text == "false" }
            else -> null
        }
        problem?.let { fail(400, label + it) }
    }
}

/** The wire shape of a transaction (TransactionDto), with display names. */
fun Book.txDto(t: Tx): JSONObject = jsonOf(
    "id" to t.id, "bookId" to id, "version" to t.version, "kind" to t.kind, "amount" to t.amount.toString(),
    "accountId" to t.accountId, "toAccountId" to t.toAccountId, "categoryId" to t.categoryId, "originalId" to t.originalId,
    "projectId" to t.projectId, "merchantId" to t.merchantId, "memberId" to t.memberId,
    "occurredAt" to t.occurredAt.toString(), "memo" to t.memo, "schemaVersion" to t.schemaVersion, "fields" to JSONObject(t.fields.toString()),
    "refunded" to (if (t.kind == "EXPENSE") refunded(t.id) else 0L).toString(), "deleted" to t.deleted,
    "createdAt" to t.createdAt, "updatedAt" to t.updatedAt,
    "accountName" to accounts[t.accountId]?.name, "toAccountName" to accounts.find(t.toAccountId)?.name,
    "categoryName" to rows.getValue("categories").find(t.categoryId)?.name, "categoryPath" to path("categories", t.categoryId),
    "projectName" to rows.getValue("projects").find(t.projectId)?.name, "merchantName" to rows.getValue("merchants").find(t.merchantId)?.name,
    "memberName" to rows.getValue("ledger-members").find(t.memberId)?.name,
)

private fun Book.list(r: Req): JSONObject {
    val match = ledgerFilter(r)
    val all = txs.values.filter { !it.deleted && match(it) }.sortedWith(compareByDescending<Tx> { it.occurredAt }.thenByDescending { it.seq })
    val limit = r.q("limit")?.let { it.toIntOrNull()?.takeIf { n -> n > 0 } ?: fail(400, "分页参数无效") }?.coerceAtMost(500) ?: 50
    val from = r.q("cursor")?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: fail(400, "分页参数无效") } ?: 0
    val next = if (from + limit < all.size) (from + limit).toString() else ""
    return jsonOf("items" to JSONArray(all.drop(from).take(limit).map { txDto(it) }), "nextCursor" to next, "total" to all.size)
}

/** The ledger's query filters as one test; "none" for a dimension means unset. */
private fun Book.ledgerFilter(r: Req): (Tx) -> Boolean {
    val tests = mutableListOf<(Tx) -> Boolean>()
    r.q("month")?.let { m -> val month = parseMonth(m); tests += { monthOf(it.occurredAt) == month } }
    r.q("search")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { s ->
        tests += { t -> s in t.memo.lowercase() || rows.getValue("categories").find(t.categoryId)?.name?.lowercase()?.contains(s) == true }
    }
    r.q("kind")?.let { k -> tests += { it.kind == k } }
    r.q("accountId")?.let { a -> tests += { it.accountId == a || it.toAccountId == a } }
    r.q("categoryId")?.let { c ->
        val ids = if (r.q("categoryScope") == "descendants") subtree("categories", c) else setOf(c)
        tests += { if (c == "none") it.categoryId == null else it.categoryId in ids }
    }
    listOf<Pair<String, (Tx) -> String?>>(
        "projectId" to { it.projectId }, "merchantId" to { it.merchantId }, "memberId" to { it.memberId },
        "projectGroupId" to { t -> rows.getValue("projects").find(t.projectId)?.parentId?.takeIf { it.isNotEmpty() } },
    ).forEach { (key, read) -> r.q(key)?.let { v -> tests += { if (v == "none") read(it) == null else read(it) == v } } }
    r.q("fieldId")?.let { f ->
        val wanted = r.q("fieldValue")
        tests += { t -> valueText(t.fields.opt(f)).let { it.isNotEmpty() && (wanted == null || it == wanted) } }
    }
    r.q("minAmount")?.let { m -> val min = minorOrNull(m) ?: fail(400, "金额格式无效"); tests += { it.amount >= min } }
    r.q("maxAmount")?.let { m -> val max = minorOrNull(m) ?: fail(400, "金额格式无效"); tests += { it.amount <= max } }
    return { t -> tests.all { it(t) } }
}
