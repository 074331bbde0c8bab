/*
 * Tests NsViewModel directly against a StubServer, with a second Backend client acting as another
 * device that changes server state behind the model's back. until() idles Robolectric's main
 * looper and polls vm.state, so work the model has posted runs before each check. One test revokes
 * the model's session from the other client; the other makes an edit stale before the model
 * submits it.
 */
package com.ns.tally.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ns.tally.Backend
import com.ns.tally.allowPatch
import com.ns.tally.data.local.Draft
import com.ns.tally.data.repo.objects
import kotlinx.coroutines.runBlocking
import com.ns.tally.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NsViewModelTest {
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"
    /**
     * Fields initialise in order, so the stub is already running when the model is built with the
     * test application.
     */
    private val vm = NsViewModel(ApplicationProvider.getApplicationContext<Application>())

    init { allowPatch() }

    @After fun stop() = stub.stop()

    /**
     * It polls up to 200 rounds with a 25 ms sleep between them, about five seconds plus looper
     * time, then fails and puts the last state in the message.
     */
    private fun until(condition: (NsState) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(vm.state.value)) return
            Thread.sleep(25)
        }
        error("state never came: ${vm.state.value}")
    }

    @Test
    fun aSessionRevokedElsewhereSignsOutOnTheNextCall() {
        // The model later signs in as this same user, so the account ends up with two sessions.
        val other = Backend(server).login("di@example.com", "secret-1", register = true)
        other.call("/books", "POST", JSONObject().put("name", "家庭"))
        vm.signIn("di@example.com", "secret-1", server, register = false)
        until { it.data.json != null }
        // The only session that is not the other client's current one is the model's, so that is
        // the one revoked.
        val mine = JSONArray(other.call("/auth/sessions")).objects().first { !it.getBoolean("current") }.getString("id")
        other.call("/auth/sessions/$mine", "DELETE")
        // Any server call would do; changing the month makes the model make one with its revoked
        // session.
        vm.month(-1)
        until { !it.signedIn }
        assertEquals("登录已失效，请重新登录", vm.state.value.message)
    }

    @Test
    fun aStaleEditIsRefusedAndItsDraftKept() {
        val other = Backend(server).login("el@example.com", "secret-1", register = true)
        val book = other.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        val cash = other.json("/books/$book/accounts", "POST", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0")).getString("id")
        val salary = other.json("/books/$book/categories", "POST", JSONObject().put("name", "工资").put("kind", "INCOME")).getString("id")
        val entry = JSONObject().put("kind", "INCOME").put("amount", "100").put("accountId", cash).put("categoryId", salary)
            .put("occurredAt", "2026-12-01T00:00:00Z").put("memo", "工资").put("schemaVersion", 1).put("fields", JSONObject())
        // The entry is copied through toString() so that each request adds its own operationId
        // without changing entry.
        val id = other.json("/books/$book/transactions", "POST", JSONObject(entry.toString()).put("operationId", "op-1")).getString("id")
        // Edited elsewhere first: version 2.
        other.call("/books/$book/transactions/$id", "PATCH", JSONObject(entry.toString()).put("memo", "奖金").put("baseVersion", 1).put("operationId", "op-2"))
        vm.signIn("el@example.com", "secret-1", server, register = false)
        until { it.data.json != null }
        // The draft still claims base version 1, so the server refuses it as stale.
        val draft = Draft("d1", vm.session.read()!!.getString("userId"), book, "/books/$book/transactions/$id", "PATCH",
            JSONObject(entry.toString()).put("memo", "工资（改）").put("baseVersion", 1).put("operationId", "op-3").toString(), false)
        // submit returns false on the refusal, and the stale-edit message is shown.
        assertEquals(false, runBlocking { vm.submit(draft) })
        assertEquals("流水已被修改，请刷新后重试", vm.state.value.message)
        // The draft stays in the local database with unknown false, because the server's refusal
        // is a known outcome.
        assertEquals(false, runBlocking { vm.repo.db.drafts().get("d1") }!!.unknown)
    }
}
