/*
 * Calls buildDraft directly with fixed form values held in mutableStateOf and checks the Draft it
 * returns: its user, book, path, method and JSON body. draft() varies only the kind, the target
 * and the custom field values. The rest stays fixed: amount "12.5", account cash, memo, a local
 * time, schema version 3, to-account bank, category food, merchant m1, and empty strings for the
 * other inputs. The tests check which body keys each kind carries, how field defaults apply, and
 * how an edit target turns a POST into a PATCH.
 */
package com.ns.tally.ui.features

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildDraftTest {
    /**
     * The saved session supplies the draft's userId, which is asserted as u1.
     */
    private val vm = NsViewModel(ApplicationProvider.getApplicationContext<Application>()).also { it.session.save("u1", "t1") }
    /**
     * who has a default value and note has none, covering both cases of the fallback.
     */
    private val fields = listOf(JSONObject().put("id", "who").put("defaultValue", "me"), JSONObject().put("id", "note"))

    /**
     * buildDraft is run inside runBlocking, and its Draft is returned to the caller.
     */
    private fun draft(kind: String, target: FormTarget = FormTarget(), values: JSONObject = JSONObject()) = runBlocking {
        buildDraft(
            vm, "d1", NsState(signedIn = true, book = "b1"), target, mutableStateOf(false), "op1", fields, target.entry ?: JSONObject(),
            listOf(JSONObject().put("id", "cash").put("version", 4)), mutableStateOf(kind), mutableStateOf("12.5"), mutableStateOf("cash"),
            mutableStateOf("早饭"), mutableStateOf("2026-12-16T09:30"), mutableStateOf(JSONObject().put("version", 3).put("fields", JSONArray())),
            mutableStateOf(values), mutableStateOf("bank"), mutableStateOf("food"), mutableStateOf(""), mutableStateOf("m1"), mutableStateOf(""),
        )
    }

    @Test
    fun aNewExpenseCarriesItsCategoryFieldsAndDimensions() {
        val d = draft("EXPENSE", values = JSONObject().put("note", ""))
        // Without a target entry the draft is a POST to the book's transactions and is not marked
        // unknown.
        assertEquals(listOf("u1", "b1", "/books/b1/transactions", "POST", "false"), listOf(d.userId, d.bookId, d.path, d.method, d.unknown.toString()))
        val body = JSONObject(d.body)
        assertEquals(
            listOf("op1", "EXPENSE", "1250", "cash", "food", "早饭", 3, "m1"),
            listOf("operationId", "kind", "amount", "accountId", "categoryId", "memo", "schemaVersion", "merchantId").map(body::get),
        )
        // The form's local date-time is read in the system default zone and sent as an instant.
        assertEquals(LocalDateTime.parse("2026-12-16T09:30").atZone(ZoneId.systemDefault()).toInstant().toString(), body.getString("occurredAt"))
        // A cleared value falls back to the default; a field with neither is left out; an empty dimension is an explicit null.
        assertEquals("""{"who":"me"}""", body.getJSONObject("fields").toString())
        assertEquals(true, body.has("projectId") && body.isNull("projectId"))
        // A new expense carries none of the transfer, refund, adjustment or edit keys.
        assertEquals(listOf(false, false, false, false), listOf("toAccountId", "originalId", "accountVersion", "baseVersion").map(body::has))
        // A value the user gives takes the place of the field's default.
        assertEquals("kid", JSONObject(draft("EXPENSE", values = JSONObject().put("who", "kid")).body).getJSONObject("fields").getString("who"))
    }

    @Test
    fun eachOtherKindTakesWhatItNeeds() {
        val transfer = JSONObject(draft("TRANSFER").body)
        assertEquals(listOf(true, false), listOf(transfer.optString("toAccountId") == "bank", transfer.has("categoryId")))
        // A refund target's id becomes originalId, and the body has no categoryId.
        val refund = JSONObject(draft("REFUND", FormTarget(refund = JSONObject().put("id", "t9"))).body)
        assertEquals(listOf(true, false), listOf(refund.optString("originalId") == "t9", refund.has("categoryId")))
        // An adjustment takes accountVersion from the cash account's version of 4 in the accounts
        // list.
        assertEquals(4, JSONObject(draft("ADJUSTMENT").body).getInt("accountVersion"))
        // A target entry t7 at version 3 turns the draft into a PATCH of its own path, with
        // baseVersion 3.
        val edit = draft("EXPENSE", FormTarget(entry = JSONObject().put("id", "t7").put("version", 3)))
        assertEquals("/books/b1/transactions/t7" to "PATCH", edit.path to edit.method)
        assertEquals(3, JSONObject(edit.body).getInt("baseVersion"))
    }
}
