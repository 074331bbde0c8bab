/*
 * Serves book data and drafts for the signed-in user. refresh fetches five book documents in
 * parallel, merges them into one JSON object, and stores it in the snapshots table and in an
 * in-memory state map that observeBook exposes; loadCached fills the map from the table. Drafts
 * are checked for ownership, then sent through SubmissionRepository.
 */
package com.ns.tally.data.repo

import com.ns.tally.data.local.NsDatabase
import org.json.JSONArray
import org.json.JSONObject
import androidx.room.withTransaction
import com.ns.tally.data.api.ApiClient
import com.ns.tally.data.local.Draft
import com.ns.tally.data.local.Snapshot
import com.ns.tally.domain.ledgerQuery
import com.ns.tally.security.SessionStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.URLEncoder

// Removes the user's cached snapshots and drafts.
internal suspend fun NsDatabase.clearUserData(user: String) {
    cache().clear(user)
    drafts().clear(user)
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

class AccountingRepository(
    val db: NsDatabase,
    val api: ApiClient,
    val session: SessionStore
) {
    /**
     * Latest state per key user:book:month, for example u1:b:m for owner u1, book b and month m.
     */
    private val states = MutableStateFlow<Map<String, BookState>>(emptyMap())
    /**
     * Held across each token check and its cache write, and by clearLocal, so a clear cannot fall
     * between a check and its write.
     */
    private val cacheMutex = Mutex()
    /**
     * Throws HttpFailure 401 when no session is stored.
     */
    private fun owner(): String = session.read()?.getString("userId") ?: throw HttpFailure(401, "请先登录")
    private fun key(book: String, month: String): String = "${owner()}:$book:$month"

    /**
     * owner() runs on each emission; a key with no state yields an empty BookState.
     */
    fun observeBook(book: String, month: String): Flow<BookState> = states.map { it[key(book, month)] ?: BookState() }

    suspend fun loadCached(book: String, month: String): BookState {
        val key = key(book, month)
        // No row gives a default BookState, which still replaces the in-memory entry.
        val value = db.cache().get(key)?.let { BookState(JSONObject(it.json), true, it.savedAt) } ?: BookState()
        states.update { it + (key to value) }
        return value
    }

    suspend fun refresh(book: String, month: String): BookState = coroutineScope {
        val user = owner()
        val identity = session.read()!!.getString("token")
        val key = key(book, month)
        val paths = listOf("accounts", "basic-data", "fields", "transactions?month=$month&limit=100", "reports?month=$month")
        // The five requests run concurrently; if one throws, the rest are cancelled and nothing is
        // stored.
        val documents = paths.map { path -> async { api.request("/books/$book/$path") } }
        val combined = JSONObject()
        documents.forEachIndexed { i, def ->
            val text = def.await()
            // Each result is stored under its path before '?', so transactions?month=m&limit=100
            // becomes transactions; a body starting with [ parses as an array.
            combined.apply { put(paths[i].substringBefore('?'), if (text.startsWith("[")) JSONArray(text) else JSONObject(text)) }
        }
        // Throws JSONException if basic-data has no categories array.
        combined.apply { put("categories", combined.getJSONObject("basic-data").getJSONArray("categories")) }
        val now = System.currentTimeMillis()
        cacheMutex.withLock {
            // The result belongs to the session that started the requests; drop it if the session changed.
            check(session.read()?.optString("token") == identity) { "会话已变更，请重新打开账本" }
            db.cache().put(Snapshot(key, user, combined.toString(), now))
            val snapshot = BookState(combined, false, now)
            states.update { it + (key to snapshot) }
            snapshot
        }
    }

    /**
     * Writes under user:books only while the token still equals identity, and returns whether it
     * wrote.
     */
    suspend fun cacheBooks(user: String, identity: String, text: String) = cacheMutex.withLock {
        if (session.read()?.optString("token") != identity) false
        else { db.cache().put(Snapshot("$user:books", user, text, System.currentTimeMillis())); true }
    }

    /** A page of the month's ledger for the filters; an empty cursor asks for the first page. */
    suspend fun transactions(book: String, month: String, filters: Map<String, String>, exact: Boolean, cursor: String): JSONObject {
        // categoryScope is added only for a non-empty categoryId: exact gives exact, otherwise
        // descendants.
        val scope = if (filters["categoryId"].isNullOrEmpty()) emptyMap() else mapOf("categoryScope" to if (exact) "exact" else "descendants")
        // A cursor like a b is appended form-encoded as a+b.
        val query = ledgerQuery(month, filters + scope) + "&limit=100" + if (cursor.isEmpty()) "" else "&cursor=" + URLEncoder.encode(cursor, "UTF-8")
        return JSONObject(api.request("/books/$book/transactions?$query"))
    }

    fun observeDrafts(book: String) = db.drafts().observe(owner(), book)
    suspend fun saveDraft(draft: Draft) {
        require(draft.userId == owner())
        val old = db.drafts().get(draft.id)
        // A draft whose earlier send is unknown cannot be overwritten until its result is checked.
        require(old == null || !old.unknown) { "请先确认原草稿的入账结果" }
        db.drafts().put(draft)
    }
    suspend fun discardDraft(id: String) {
        val draft = db.drafts().get(id)
        require(draft?.userId == owner() && !draft.unknown) { "结果未知的草稿需要先核对入账结果" }
        db.drafts().remove(id)
    }
    suspend fun submitDraft(id: String): SubmitResult {
        val draft = db.drafts().get(id)
        require(draft?.userId == owner())
        // Adapts the DAO to DraftStore; remove also deletes the book's cache rows in one
        // transaction and flags that book's loaded states as cached.
        val repo = SubmissionRepository(
            object : DraftStore {
                override suspend fun get(id: String) = db.drafts().get(id)
                override suspend fun put(draft: Draft) { db.drafts().put(draft) }
                override suspend fun remove(id: String) {
                    val d = db.drafts().get(id) ?: return
                    db.withTransaction { db.cache().clearBook(d.userId, d.bookId); db.drafts().remove(id) }
                    // Flag every loaded state of this book for the draft's user.
                    val prefix = "${d.userId}:${d.bookId}:"
                    states.update { m -> m.mapValues { (k, v) -> if (k.startsWith(prefix)) v.copy(cached = true) else v } }
                }
            },
            { path, method, body -> api.request(path, method, body) }
        )
        return repo.submit(id)
    }
    suspend fun clearLocal() {
        // Runs under the mutex, so it cannot interleave with a checked cache write; it throws
        // before clearing anything when signed out.
        cacheMutex.withLock { db.clearUserData(owner()); states.value = emptyMap(); session.clear() }
    }
}
