/*
 * Holds the app's screen state in one StateFlow of NsState and runs sign-in, book and month
 * selection, refresh, draft submission and logout against AccountingRepository. Each load builds a
 * scope string from the session token, book and month, and opens a PublicationGate generation for
 * it. Results are published only while the gate still accepts that generation for the current
 * scope, so a slow reply for an older book, month or session is dropped. Cached rows are shown
 * first and the network result follows. On a network failure, the data is marked cached instead of
 * being cleared.
 */
package com.ns.tally.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ns.tally.data.api.ApiClient
import com.ns.tally.data.local.Draft
import com.ns.tally.data.local.NsDatabase
import com.ns.tally.data.repo.AccountingRepository
import com.ns.tally.data.repo.BookState
import com.ns.tally.data.repo.HttpFailure
import com.ns.tally.data.repo.SubmitResult
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.PublicationGate
import com.ns.tally.security.SessionStore
import java.io.IOException
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NsViewModel(application: Application) : AndroidViewModel(application) {
    val session = SessionStore(application)
    val repo = AccountingRepository(NsDatabase.open(application), ApiClient(session), session)
    /**
     * Starts as signed in only when a stored session exists; the init block then loads books.
     */
    private val mutable = MutableStateFlow(NsState(signedIn = session.read() != null))
    val state: StateFlow<NsState> = mutable.asStateFlow()
    private val gate = PublicationGate()

    init { if (state.value.signedIn) launch { loadBooks() } }

    /**
     * Without a session this is an empty string, so scopes still compare consistently after
     * logout.
     */
    private fun token() = session.read()?.optString("token").orEmpty()
    /**
     * The defaults read the current state, so scope() taken after an await shows whether the book,
     * month or token changed meanwhile, e.g. "tok:b1:M" becomes "tok:b2:M".
     */
    private fun scope(book: String = state.value.book, month: String = state.value.month) =
        "${token()}:$book:$month"

    fun message(value: String) = mutable.update { it.copy(message = value) }
/**
 * Exact adds kind=EXPENSE and limits the match to the category itself; otherwise the scope is
 * descendants. Either way the page resets to 1.
 */
fun filterCategory(value: String, exact: Boolean = false) = mutable.update { it.copy(ledgerFilters = it.ledgerFilters + mapOf("categoryId" to value, "categoryScope" to if (exact) "exact" else "descendants") + if (exact) mapOf("kind" to "EXPENSE") else emptyMap(), categoryFilter = value, categoryExact = exact, page = 1) }
/**
 * Ignored when the filters belong to a book other than the selected one, so a late callback can't
 * overwrite the current book's filters.
 */
fun rememberLedgerFilters(book: String, filters: Map<String, String>) { if (book == state.value.book) mutable.update { it.copy(ledgerFilters = filters) } }
/**
 * Drops only the four dimension keys from the ledger filters and keeps category and other filters.
 */
fun clearDimensions() = mutable.update { val next = it.ledgerFilters.filterKeys { key -> key !in listOf("projectId", "projectGroupId", "merchantId", "memberId") }; it.copy(ledgerFilters = next, dimensionFilters = emptyMap()) }
/**
 * A categoryId field goes through filterCategory with descendants scope, so it sets the category
 * fields rather than dimensionFilters.
 */
fun filterDimension(field: String, value: String) { if (field == "categoryId") filterCategory(value) else mutable.update { it.copy(ledgerFilters = it.ledgerFilters + (field to value), dimensionFilters = it.dimensionFilters + (field to value), page = 1) } }
suspend fun checkBasicData() {
    val start = state.value
    // Skipped while busy, because a refresh in progress will replace the data anyway.
    if (!start.signedIn || start.book.isEmpty() || start.busy) return
    val requestScope = scope()
    try {
        val version = JSONObject(call("/books/${start.book}/basic-data/version")).optInt("metadataVersion")
        // The scope changed during the request, so the version belongs to another book, month or
        // session.
        if (requestScope != scope()) return
        val current = state.value.data
        val metadata = current.json?.optJSONObject("basic-data")
        // Refreshes when the data is stale, absent, lacks basic-data, or its metadataVersion
        // differs from the server's.
        if (current.cached || current.json == null || metadata == null || version != metadata.optInt("metadataVersion")) refresh()
    } catch (error: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates through this
        // catch-all.
        if (error is CancellationException) throw error
        if (requestScope == scope()) mutable.update { it.copy(data = it.data.copy(cached = true)) }
    }
}
fun page(value: Int) = mutable.update { it.copy(page = value) }
    /**
     * Runs the work in viewModelScope and turns any failure other than cancellation into the
     * on-screen message.
     */
    fun launch(work: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                work()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message(error.message ?: "操作失败，请重试")
            }
        }
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): String =
        repo.api.request(path, method, body?.toString())

    fun signIn(email: String, password: String, server: String, register: Boolean) = launch {
        mutable.update { it.copy(busy = true, message = "") }
        try {
            session.server = server
            val path = if (register) "/auth/register" else "/auth/login"
            val body = JSONObject(call(path, "POST", JSONObject().put("email", email).put("password", password).put("mode", "mobile")))
            session.save(body.getJSONObject("user").getString("id"), body.getString("token"))
            // Invalidates the gate so replies still in flight from before sign-in are not
            // published.
            gate.invalidate()
            // Replaces the whole state, so nothing from a previous account survives.
            mutable.value = NsState(signedIn = true, busy = true)
            loadBooks()
        } finally { mutable.update { it.copy(busy = false) } }
    }

    suspend fun loadBooks(preferred: String? = null) {
        // Requires a stored session; the !! throws if called while signed out.
        val user = session.read()!!.getString("userId")
        val requestScope = token()
        val generation = gate.begin(requestScope + ":books")
        // Shows cached books first. A false result means the request is stale, so the method
        // stops.
        if (!gate.read(generation, { token() + ":books" }, { repo.db.cache().get("$user:books") }) { row ->
            if (row != null) mutable.update { it.copy(books = JSONArray(row.json).objects()) }
        }) return
        try {
            val text = call("/books")
            val next = JSONArray(text).objects()
            if (!gate.accepts(generation, token() + ":books")) return
            // A false result from caching ends the load without publishing the list.
            if (!repo.cacheBooks(user, requestScope, text)) return
            if (!gate.accepts(generation, token() + ":books")) return
            mutable.update { it.copy(books = next) }
        } catch (error: HttpFailure) {
            if (!gate.accepts(generation, token() + ":books")) return
            // Signs out, then rethrows so launch shows the message and book selection is skipped.
            if (error.status == 401) { mutable.update { it.copy(signedIn = false) }; throw error }
            message(error.message)
        } catch (error: IOException) {
            if (!gate.accepts(generation, token() + ":books")) return
            // Offline: the cached list stays and selection continues from it.
            message("当前离线，显示本机缓存；正式保存需要网络。")
        }
        val books = state.value.books
        // Picks preferred, else the current book, if either is still in the list, else the first
        // book, else "". Example: preferred "b2" missing and current "b1" present gives "b1".
        val choice = listOfNotNull(preferred, state.value.book).firstOrNull { current -> books.any { it.getString("id") == current } } ?: books.firstOrNull()?.getString("id").orEmpty()
        selectBook(choice)
    }

    suspend fun selectBook(book: String) {
        val month = state.value.month
        val requestScope = scope(book, month)
        val generation = gate.begin(requestScope)
        // Clears data and all filters before loading, so the old book's rows are never shown under
        // the new book.
        mutable.update {
            it.copy(book = book, data = BookState(), ledgerFilters = emptyMap(), dimensionFilters = emptyMap(), categoryFilter = "", categoryExact = false, busy = false)
        }
        // An empty id leaves the reset state with no load.
        if (book.isEmpty()) return
        if (!gate.read(generation, { scope() }, { repo.loadCached(book, month) }) { loaded ->
            mutable.update { it.copy(data = loaded) }
        }) return
        refresh()
    }
    fun select(book: String) = launch { selectBook(book) }
    fun month(delta: Long) = launch {
        // YearMonth handles year rollover, so delta +1 from December gives January of the next
        // year.
        val month = YearMonth.parse(state.value.month).plusMonths(delta).toString()
        val book = state.value.book
        val requestScope = scope(book, month)
        val generation = gate.begin(requestScope)
        mutable.update { it.copy(month = month, data = BookState(), busy = false) }
        if (book.isEmpty()) return@launch
        if (!gate.read(generation, { scope() }, { repo.loadCached(book, month) }) { loaded ->
            mutable.update { it.copy(data = loaded) }
        }) return@launch
        refresh()
    }

    suspend fun refresh() {
        val current = state.value
        if (current.book.isEmpty()) return
        val requestScope = scope(current.book, current.month)
        val generation = gate.begin(requestScope)
        // Sets busy, which checkBasicData checks so it won't start a second refresh.
        mutable.update { it.copy(busy = true) }
        try {
            gate.read(generation, { scope() }, { repo.refresh(current.book, current.month) }) { value ->
                mutable.update { it.copy(data = value) }
            }
        } catch (error: HttpFailure) {
            if (!gate.accepts(generation, scope())) return
            // Keeps the data shown but flags it as cached after a failure.
            mutable.update { it.copy(data = it.data.copy(cached = true)) }
            if (error.status == 401) mutable.update { it.copy(signedIn = false) }
            message(error.message)
        } catch (error: IOException) {
            if (!gate.accepts(generation, scope())) return
            mutable.update { it.copy(data = it.data.copy(cached = true)) }
            message("无法连接服务器。缓存可查看，草稿可保留；正式入账需要联网。")
        } finally {
            // Clears busy only if this is still the newest request; otherwise a newer one owns the
            // flag.
            if (gate.accepts(generation, scope())) mutable.update { it.copy(busy = false) }
        }
    }

    suspend fun submit(draft: Draft): Boolean {
        val old = repo.db.drafts().get(draft.id)
        // A draft whose stored copy is marked unknown is not overwritten before it is resubmitted.
        if (old?.unknown != true) repo.saveDraft(draft)
        return when (val result = repo.submitDraft(draft.id)) {
            is SubmitResult.Confirmed -> {
                mutable.update { it.copy(data = it.data.copy(cached = true)) }
                message("流水已确认入账")
                // Refreshes in the background so submit can return true right away.
                launch { refresh() }
                true
            }
            is SubmitResult.Unknown -> { message(result.message); false }
            is SubmitResult.Failed -> {
                if (result.status == 401) mutable.update { it.copy(signedIn = false) }
                message(result.message); false
            }
        }
    }

    fun logout() = launch {
        gate.invalidate()
        // Server logout is best-effort; local data is cleared even when it fails.
        try { call("/auth/logout", "POST", JSONObject()) } catch (error: Exception) {}
        repo.clearLocal()
        mutable.value = NsState(message = "已清除本机会话和缓存。可在其他设备撤销失效会话。")
    }
    override fun onCleared() {
        // Closes the database, so repo must not be used after the ViewModel is cleared.
        repo.db.close()
    }
}
