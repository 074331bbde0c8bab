// Stands in for the app's backend in tests and local runs: books, accounts and custom field schemas.
package com.ns.tally.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubData.bookRoutes(r: Req): Any? = when {
    r.at("GET", "books") -> JSONArray(books.values.filter { it.ownerId == r.userId }.map { it.dto() })
    r.at("POST", "books") -> Book(newId("b"), r.userId, requireName(r.body.text("name"), 60)).also { books[it.id] = it }.dto()
    r.at("PATCH", "books", "{b}") -> book(r).apply {
        r.body.text("name")?.let { name = requireName(it, 60) }
        version++
    }.dto()
    r.at("GET", "books", "{b}", "accounts") -> book(r).let { b -> JSONArray(b.accounts.values.map { b.accountDto(it) }) }
    r.at("POST", "books", "{b}", "accounts") -> book(r).createAccount(r.body)
    r.at("PATCH", "books", "{b}", "accounts", "{id}") -> book(r).patchAccount(r["id"], r.body)
    r.at("GET", "books", "{b}", "fields") -> book(r).fieldSchema(r.q("version"))
    else -> null
}

fun Book.accountDto(a: Account): JSONObject = jsonOf(
    "id" to a.id, "name" to a.name, "kind" to a.kind, "enabled" to a.enabled, "version" to a.version,
    "balance" to balance(a).toString(), "openingBalance" to a.opening.toString(),
)

private fun Book.createAccount(b: JSONObject): JSONObject {
    val name = requireName(b.text("name"), 60)
    val kind = b.ref("kind") ?: fail(400, "请选择账户类型")
    val opening = b.text("openingBalance")?.let { minorOrNull(it) ?: fail(400, "期初余额格式无效") } ?: 0L
    val account = Account(newId("a"), name, kind, opening)
    accounts[account.id] = account
    return accountDto(account)
}

private fun Book.patchAccount(id: String, b: JSONObject): JSONObject {
    val a = accounts[id] ?: fail(404, "账户不存在")
    (b.int("baseVersion") ?: b.int("version"))?.let { if (it != a.version) fail(409, "账户已被修改，请刷新后重试") }
    b.text("name")?.let { a.name = requireName(it, 60) }
    b.bool("enabled")?.let { a.enabled = it }
    a.version++
    return accountDto(a)
}

/** The field list of one schema version, or of the current one. */
private fun Book.fieldSchema(version: String?): JSONObject {
    val v = if (version == null) schemas.lastKey() else version.toIntOrNull() ?: fail(400, "字段版本无效")
    val fields = schemas[v] ?: fail(404, "字段版本不存在")
    return jsonOf("version" to v, "fields" to JSONArray(fields.toString()))
}

/** A field's definition, searched from the newest schema version down. */
fun Book.fieldDef(id: String): JSONObject? =
    schemas.descendingMap().values.asSequence().flatMap { it.objects() }.firstOrNull { it.optString("id") == id }
