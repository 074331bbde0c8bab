/*
 * Calls agentReviewIssues with a proposed entry as a JSONObject, an amount text, and lists of
 * accounts, categories and custom fields. It checks the returned map from a field key to a
 * message. A complete expense yields an empty map, and each bad part adds its own key. Custom
 * fields are keyed as "fields." plus the field id. A transfer is checked against a second account
 * instead of a category.
 */
package com.ns.tally.domain

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class AgentReviewIssuesTest {
    /**
     * Two enabled accounts and one disabled one; "old" is expected to be refused as accountId.
     */
    private val accounts = listOf(JSONObject("""{"id":"cash","enabled":true}"""), JSONObject("""{"id":"card","enabled":true}"""), JSONObject("""{"id":"old","enabled":false}"""))
    private val categories = listOf(
        JSONObject("""{"id":"food","kind":"EXPENSE","parentId":"","enabled":true}"""),
        JSONObject("""{"id":"breakfast","kind":"EXPENSE","parentId":"food","enabled":true}"""),
        JSONObject("""{"id":"salary","kind":"INCOME","parentId":null,"enabled":true}"""),
    )
    /**
     * One required custom field that applies to EXPENSE entries only.
     */
    private val fields = listOf(JSONObject().put("id", "who").put("label", "经手人").put("required", true).put("kinds", JSONArray(listOf("EXPENSE"))))

    /**
     * Builds a new valid expense on every call, since put mutates the object: the time is
     * confirmed and the required field is filled.
     */
    private fun payload() = JSONObject().put("kind", "EXPENSE").put("accountId", "cash").put("categoryId", "breakfast")
        .put("occurredAt", "2026-12-16T01:30:00Z").put("timeConfirmed", true).put("fields", JSONObject().put("who", "我"))

    @Test
    fun aCompleteExpenseHasNoIssues() {
        assertEquals(emptyMap<String, String>(), agentReviewIssues(payload(), "3.5", accounts, categories, fields))
    }

    @Test
    fun eachMissingOrWrongFieldIsNamed() {
        val issues = agentReviewIssues(
            payload().put("kind", "REFUND").put("accountId", "old").put("timeConfirmed", false), "0", accounts, categories, fields,
        )
        // Amount "0" raises amount, timeConfirmed false raises occurredAt, and the disabled "old"
        // account raises accountId.
        assertEquals(setOf("kind", "amount", "accountId", "categoryId", "occurredAt"), issues.keys)
        // A category of the other kind, or under a disabled parent, is no category for this entry.
        assertEquals(setOf("categoryId"), agentReviewIssues(payload().put("categoryId", "salary"), "3.5", accounts, categories, fields).keys)
        // Copies only food with enabled set to false. Breakfast itself stays enabled, so the issue
        // comes from its parent alone.
        val hidden = categories.map { if (it.getString("id") == "food") JSONObject(it.toString()).put("enabled", false) else it }
        assertEquals(setOf("categoryId"), agentReviewIssues(payload(), "3.5", accounts, hidden, fields).keys)
        // A required field counts its default; an explicit empty value does not.
        assertEquals(mapOf("fields.who" to "请填写经手人"), agentReviewIssues(payload().put("fields", JSONObject().put("who", "")), "3.5", accounts, categories, fields))
        // Only the copy carries defaultValue; the shared fields list is left unchanged.
        val withDefault = listOf(JSONObject(fields[0].toString()).put("defaultValue", "我"))
        assertEquals(emptyMap<String, String>(), agentReviewIssues(payload().put("fields", JSONObject()), "3.5", accounts, categories, withDefault))
    }

    @Test
    fun aTransferNeedsAnotherEnabledAccountAndNoCategory() {
        val transfer = payload().put("kind", "TRANSFER").put("categoryId", "")
        // transfer is a single object mutated by both puts, so the second call sees "card". Here
        // "cash" equals accountId, so the first call is refused.
        assertEquals(setOf("toAccountId"), agentReviewIssues(transfer.put("toAccountId", "cash"), "1", accounts, categories, emptyList()).keys)
        assertEquals(emptySet<String>(), agentReviewIssues(transfer.put("toAccountId", "card"), "1", accounts, categories, emptyList()).keys)
    }
}
