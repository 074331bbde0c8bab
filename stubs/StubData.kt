// Stands in for the app's backend in tests and local runs: all of its state, kept in memory.
package com.ns.tally.stub

import java.time.Instant
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/** Everything the stub knows; a new StubServer over the same StubData serves the same data. */
class StubData {
    /** One lock around all reads and writes. */
    val lock = Any()
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>()
    val books = LinkedHashMap<String, Book>()
    /** The assistant's settings, quota and audit by user id. */
    val agents = HashMap<String, AgentUser>()
}

class User(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray)

class Session(val id: String, val userId: String, val tokenHash: String, val mode: String, val createdAt: String) {
    var revoked = false
}

/** Basic data collections by path name, with the key basic-data answers them under. */
val COLLECTIONS = linkedMapOf(
    "categories" to "categories", "project-groups" to "projectGroups", "projects" to "projects",
    "merchants" to "merchants", "ledger-members" to "members",
)

/** A new id for a row of a basic data collection. */
fun rowId(collection: String): String =
    newId(mapOf("categories" to "c", "project-groups" to "g", "projects" to "p", "merchants" to "m", "ledger-members" to "e").getValue(collection))

class Book(val id: String, val ownerId: String, var name: String) {
    var version = 1
    val accounts = LinkedHashMap<String, Account>()
    /** Basic data rows per collection (path name). */
    val rows: Map<String, LinkedHashMap<String, Row>> = COLLECTIONS.keys.associateWith { LinkedHashMap<String, Row>() }
    var metadataVersion = 1
    /** Custom field lists by schema version; the highest is current. */
    val schemas = TreeMap<Int, JSONArray>().apply { put(1, JSONArray()) }
    val txs = LinkedHashMap<String, Tx>()
    /** The first answer per operation key, so a repeated operationId changes nothing. */
    val operations = HashMap<String, String>()
    /** Creation order of transactions (tie-break for equal times). */
    var seq = 0L
    /** The assistant's drafts in creation order, and the first answer per batch requestId. */
    val drafts = LinkedHashMap<String, Draft>()
    val batches = HashMap<String, JSONObject>()
}

class Account(val id: String, var name: String, val kind: String, val opening: Long) {
    var enabled = true
    var version = 1
}

class Row(
    val id: String, val collection: String, var name: String, val kind: String, var parentId: String,
    var icon: String, var sortOrder: Int, val createdAt: String,
) {
    var enabled = true
    var version = 1
    var updatedAt = createdAt
}

/** A transaction; `adjustment` is the balance change of an ADJUSTMENT (amount minus the balance before). */
data class Tx(
    val id: String, val seq: Long, val kind: String, val amount: Long, val accountId: String,
    val toAccountId: String?, val categoryId: String?, val originalId: String?,
    val projectId: String?, val merchantId: String?, val memberId: String?,
    val occurredAt: Instant, val memo: String, val schemaVersion: Int, val fields: JSONObject,
    val adjustment: Long, val version: Int, val deleted: Boolean, val createdAt: String, val updatedAt: String,
)

/** What this transaction adds to the account's balance. */
fun Tx.effectOn(account: String): Long {
    if (deleted) return 0
    var effect = 0L
    if (accountId == account) effect += when (kind) {
        "EXPENSE", "TRANSFER" -> -amount
        "INCOME", "REFUND" -> amount
        "ADJUSTMENT" -> adjustment
        else -> 0
    }
    if (kind == "TRANSFER" && toAccountId == account) effect += amount
    return effect
}

fun Book.balance(a: Account): Long = a.opening + txs.values.sumOf { it.effectOn(a.id) }

/** Sum of the live refunds of an expense, leaving out `except`. */
fun Book.refunded(original: String, except: String? = null): Long =
    txs.values.filter { !it.deleted && it.kind == "REFUND" && it.originalId == original && it.id != except }.sumOf { it.amount }

fun Book.inMonth(month: String?): List<Tx> = txs.values.filter { !it.deleted && (month == null || monthOf(it.occurredAt) == month) }

/** The row and all rows below it in the same collection. */
fun Book.subtree(collection: String, id: String): Set<String> {
    val out = linkedSetOf(id)
    var grew = true
    while (grew) grew = rows.getValue(collection).values.filter { it.parentId in out }.map { out.add(it.id) }.any { it }
    return out
}

/** Names from the root down, joined as "Parent / Child". */
fun Book.path(collection: String, id: String?): String? {
    var row = rows.getValue(collection).find(id) ?: return null
    val names = mutableListOf(row.name)
    val seen = mutableSetOf(row.id)
    while (row.parentId.isNotEmpty()) {
        row = rows.getValue(collection)[row.parentId]?.takeIf { seen.add(it.id) } ?: break
        names.add(0, row.name)
    }
    return names.joinToString(" / ")
}

fun Book.dto(): JSONObject = jsonOf("id" to id, "name" to name, "currency" to "CNY", "timeZone" to "Asia/Shanghai", "version" to version)
