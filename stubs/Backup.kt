// Stands in for the app's backend in tests and local runs: book backups and their restore as a new book.
package com.ns.tally.stub

import org.json.JSONArray
import org.json.JSONObject

private const val INVALID = "不是有效的备份文件"

internal fun StubData.backupRoutes(r: Req): Any? = when {
    r.at("GET", "books", "{b}", "backup") -> book(r).backup()
    r.at("POST", "books", "restore") -> restore(r.userId, r.body).dto()
    else -> null
}

/** {version: 2, payload, sha256}; sha256 is payloadSha256(payload), independent of key order and spacing. */
fun Book.backup(): JSONObject {
    val payload = jsonOf(
        "book" to dto(),
        "accounts" to JSONArray(accounts.values.map {
            jsonOf("id" to it.id, "name" to it.name, "kind" to it.kind, "enabled" to it.enabled, "version" to it.version, "openingBalance" to it.opening.toString())
        }),
        "basicData" to basicData(),
        "fieldSchemas" to JSONArray(schemas.map { (v, fields) -> jsonOf("version" to v, "fields" to JSONArray(fields.toString())) }),
        "transactions" to JSONArray(txs.values.map { t ->
            jsonOf(
                "id" to t.id, "kind" to t.kind, "amount" to t.amount.toString(), "accountId" to t.accountId, "toAccountId" to t.toAccountId,
                "categoryId" to t.categoryId, "originalId" to t.originalId, "projectId" to t.projectId, "merchantId" to t.merchantId,
                "memberId" to t.memberId, "occurredAt" to t.occurredAt.toString(), "memo" to t.memo, "schemaVersion" to t.schemaVersion,
                "fields" to JSONObject(t.fields.toString()), "version" to t.version, "deleted" to t.deleted,
                "createdAt" to t.createdAt, "updatedAt" to t.updatedAt,
            ).also { if (t.kind == "ADJUSTMENT") it.put("adjustment", t.adjustment.toString()) }
        }),
    )
    return jsonOf("version" to 2, "payload" to payload, "sha256" to payloadSha256(payload))
}

private fun invalid(): Nothing = fail(400, INVALID)

private fun StubData.restore(owner: String, body: JSONObject): Book {
    val version = body.opt("version")
    val payload = body.optJSONObject("payload")
    val sha = body.opt("sha256") as? String
    if (version !is Number || version.toDouble() !in listOf(1.0, 2.0) || payload == null || sha.isNullOrBlank()) invalid()
    if (!payloadSha256(payload).equals(sha.trim(), ignoreCase = true)) fail(400, "备份校验失败")
    val book = try { readBackup(owner, payload) } catch (f: Fail) { throw f } catch (e: Exception) { invalid() }
    books[book.id] = book
    return book
}

/** A new book from a payload, with new ids and every reference remapped. */
private fun readBackup(owner: String, p: JSONObject): Book {
    val book = Book(newId("b"), owner, p.getJSONObject("book").getString("name") + "（恢复）")
    val accountIds = HashMap<String, String>()
    p.optJSONArray("accounts")?.objects().orEmpty().forEach { j ->
        val a = Account(newId("a"), j.getString("name"), j.getString("kind"), minorOrNull(j.text("openingBalance") ?: "0") ?: invalid())
        a.enabled = j.optBoolean("enabled", true)
        a.version = j.optInt("version", 1)
        accountIds[j.getString("id")] = a.id
        book.accounts[a.id] = a
    }
    val basic = p.optJSONObject("basicData") ?: JSONObject()
    book.metadataVersion = basic.optInt("metadataVersion", 1)
    val rowIds = COLLECTIONS.keys.associateWith { c -> basic.optJSONArray(COLLECTIONS[c])?.objects().orEmpty().associate { it.getString("id") to rowId(c) } }
    COLLECTIONS.forEach { (c, key) ->
        basic.optJSONArray(key)?.objects().orEmpty().forEach { j ->
            val row = Row(
                rowIds.getValue(c).getValue(j.getString("id")), c, j.getString("name"), if (c == "categories") j.getString("kind") else "",
                rowIds.getValue(parentCollection(c)).find(j.ref("parentId")).orEmpty(), j.text("icon").orEmpty(), j.optInt("sortOrder"),
                j.text("createdAt") ?: now(),
            )
            row.enabled = j.optBoolean("enabled", true)
            row.version = j.optInt("version", 1)
            row.updatedAt = j.text("updatedAt") ?: row.createdAt
            book.rows.getValue(c)[row.id] = row
        }
    }
    p.optJSONArray("fieldSchemas")?.objects()?.forEach { s -> book.schemas[s.getInt("version")] = JSONArray(s.getJSONArray("fields").toString()) }
    val list = p.optJSONArray("transactions")?.objects().orEmpty()
    val txIds = list.associate { it.getString("id") to newId("t") }
    list.forEach { j ->
        val kind = j.getString("kind").takeIf { it in KINDS } ?: invalid()
        val amount = minorOrNull(j.text("amount")) ?: invalid()
        val account = accountIds[j.getString("accountId")] ?: invalid()
        val to = accountIds.find(j.ref("toAccountId"))
        if (kind == "TRANSFER" && to == null) invalid()
        val createdAt = j.text("createdAt") ?: now()
        val tx = Tx(
            txIds.getValue(j.getString("id")), ++book.seq, kind, amount, account, to, rowIds.getValue("categories").find(j.ref("categoryId")),
            txIds.find(j.ref("originalId")), rowIds.getValue("projects").find(j.ref("projectId")), rowIds.getValue("merchants").find(j.ref("merchantId")),
            rowIds.getValue("ledger-members").find(j.ref("memberId")), parseInstant(j.text("occurredAt")) ?: invalid(), j.text("memo").orEmpty(),
            j.optInt("schemaVersion", 1), JSONObject(j.optJSONObject("fields")?.toString() ?: "{}"), 0L, j.optInt("version", 1),
            j.optBoolean("deleted"), createdAt, j.text("updatedAt") ?: createdAt,
        )
        // A backup without the adjustment's effect (version 1) replays it against the balance so far.
        val adjustment = if (kind != "ADJUSTMENT") 0L else j.text("adjustment")?.let { minorOrNull(it) ?: invalid() }
            ?: (amount - book.balance(book.accounts.getValue(account)))
        book.txs[tx.id] = tx.copy(adjustment = adjustment)
    }
    return book
}
