// Stands in for the app's backend in tests and local runs: categories, projects, project groups, merchants, members.
package com.ns.tally.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubData.basicRoutes(r: Req): Any? = when {
    r.at("GET", "books", "{b}", "basic-data") -> book(r).basicData()
    r.at("GET", "books", "{b}", "basic-data", "version") -> jsonOf("metadataVersion" to book(r).metadataVersion)
    r.at("POST", "books", "{b}", "{c}") && r["c"] in COLLECTIONS -> book(r).createRow(r["c"], r.body)
    r.at("PATCH", "books", "{b}", "{c}", "{id}") && r["c"] in COLLECTIONS -> book(r).patchRow(r["c"], r["id"], r.body)
    r.at("GET", "books", "{b}", "{c}", "{id}", "deletion") && r["c"] in COLLECTIONS -> book(r).let { b ->
        val row = b.row(r["c"], r["id"])
        jsonOf("transactions" to b.users(row).size, "children" to b.children(row).size)
    }
    r.at("DELETE", "books", "{b}", "{c}", "{id}") && r["c"] in COLLECTIONS -> book(r).deleteRow(r["c"], r["id"], r.body)
    else -> null
}

fun Book.basicData(): JSONObject = JSONObject().put("metadataVersion", metadataVersion).apply {
    COLLECTIONS.forEach { (collection, key) ->
        put(key, JSONArray(rows.getValue(collection).values.sortedWith(compareBy({ it.sortOrder }, { it.name })).map { it.dto() }))
    }
}

fun Row.dto(): JSONObject = jsonOf(
    "id" to id, "name" to name, "enabled" to enabled, "icon" to icon, "sortOrder" to sortOrder, "version" to version,
    "parentId" to parentId, "createdAt" to createdAt, "updatedAt" to updatedAt,
).also { if (collection == "categories") it.put("kind", kind) }

private fun Book.row(collection: String, id: String): Row = rows.getValue(collection)[id] ?: fail(404, "资料不存在")

/** Projects sit under project groups; every other collection nests in itself. */
internal fun parentCollection(collection: String) = if (collection == "projects") "project-groups" else collection

/** Checks a parent id for `row` (null for a new row); "" is the top level. */
private fun Book.checkParent(collection: String, kind: String, parentId: String, row: Row?): String {
    if (parentId.isEmpty()) return ""
    val parent = rows.getValue(parentCollection(collection))[parentId] ?: fail(400, "上级不存在")
    if (collection == "categories" && parent.kind != kind) fail(400, "上级分类类型不同")
    if (row != null && parentCollection(collection) == collection && parentId in subtree(collection, row.id)) fail(400, "上级不能是自己或其下级")
    return parent.id
}

private fun maxName(collection: String) = if (collection == "categories") 40 else 60

private fun Book.createRow(collection: String, b: JSONObject): JSONObject {
    val name = requireName(b.text("name"), maxName(collection))
    val kind = if (collection == "categories") b.text("kind")?.takeIf { it == "EXPENSE" || it == "INCOME" } ?: fail(400, "分类类型无效") else ""
    val parent = checkParent(collection, kind, b.ref("parentId").orEmpty(), null)
    val row = Row(rowId(collection), collection, name, kind, parent, b.text("icon").orEmpty(), b.int("sortOrder") ?: 0, now())
    b.bool("enabled")?.let { row.enabled = it }
    rows.getValue(collection)[row.id] = row
    metadataVersion++
    return row.dto()
}

private fun Book.patchRow(collection: String, id: String, b: JSONObject): JSONObject {
    val row = row(collection, id)
    b.int("baseVersion")?.let { if (it != row.version) fail(409, "数据已被修改，请刷新后重试") }
    val name = b.text("name")?.let { requireName(it, maxName(collection)) }
    val parent = if (b.has("parentId")) checkParent(collection, row.kind, b.ref("parentId").orEmpty(), row) else null
    name?.let { row.name = it }
    parent?.let { row.parentId = it }
    b.text("icon")?.let { row.icon = it }
    b.int("sortOrder")?.let { row.sortOrder = it }
    b.bool("enabled")?.let { row.enabled = it }
    row.touch()
    metadataVersion++
    return row.dto()
}

private fun Row.touch() { version++; updatedAt = now() }

/** The field of a transaction that points into `collection` (none for project groups). */
private fun Tx.refTo(collection: String): String? = when (collection) {
    "categories" -> categoryId
    "projects" -> projectId
    "merchants" -> merchantId
    "ledger-members" -> memberId
    else -> null
}

/** Live transactions using the row; a category counts those of its descendants too. */
private fun Book.users(row: Row): List<Tx> {
    val ids = if (row.collection == "categories") subtree("categories", row.id) else setOf(row.id)
    return txs.values.filter { !it.deleted && it.refTo(row.collection) in ids }
}

/** Direct child rows; a project group's children include its projects. */
private fun Book.children(row: Row): List<Row> {
    val own = rows.getValue(row.collection).values.filter { it.parentId == row.id }
    return if (row.collection == "project-groups") own + rows.getValue("projects").values.filter { it.parentId == row.id } else own
}

private fun Book.deleteRow(collection: String, id: String, b: JSONObject): JSONObject {
    val row = row(collection, id)
    val replacement = b.ref("replacementId")?.let { rid ->
        val r = rows.getValue(collection)[rid]?.takeIf { it.id != row.id } ?: fail(400, "替代项无效")
        if (collection == "categories" && r.kind != row.kind) fail(400, "替代分类类型不同")
        r
    }
    if (users(row).isNotEmpty() && replacement == null) fail(409, "仍有流水在用，请选择替代项")
    if (replacement != null) {
        val stamp = now()
        txs.values.filter { it.refTo(collection) == row.id }.forEach { t ->
            txs[t.id] = when (collection) {
                "categories" -> t.copy(categoryId = replacement.id)
                "projects" -> t.copy(projectId = replacement.id)
                "merchants" -> t.copy(merchantId = replacement.id)
                else -> t.copy(memberId = replacement.id)
            }.copy(version = t.version + 1, updatedAt = stamp)
        }
    }
    children(row).forEach { it.parentId = row.parentId; it.touch() }
    rows.getValue(collection).remove(row.id)
    metadataVersion++
    return JSONObject()
}
