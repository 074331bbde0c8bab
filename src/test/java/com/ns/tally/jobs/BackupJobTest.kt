/*
 * Tests export, backup and restore end to end. A book with one expense is built through Backend
 * and gets a custom field by restoring an edited backup of itself. The app then signs in, opens
 * the restored book, and saves a CSV and a backup through Android's document pickers, which pick
 * answers with temporary files. Restoring that backup must make a further copy that keeps the
 * memo, field value and schema version. An edited payload and a JSON file without backup shape are
 * each refused with their own message.
 */
package com.ns.tally.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.stub.payloadSha256
import com.ns.tally.waitForText
import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Job 9: the month exported as CSV, the book backed up to a file and restored from it as a new book; a file that is no backup refused. */
@RunWith(RobolectricTestRunner::class)
class BackupJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"

    @After fun stop() = stub.stop()

    /** Answers the file picker the button opened (Android's CreateDocument or OpenDocument) with [file]. */
    private fun pick(app: ActivityScenario<MainActivity>, button: String, file: File) {
        rule.press(button)
        // Export and backup first fetch the file's text, then open the picker.
        var started: ShadowActivity.IntentForResult? = null
        // Polls for up to 20 seconds. Idling the main looper 50 ms at a time lets the fetch finish
        // and the picker launch, and the wait ends at the first recorded start-for-result.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            app.onActivity { started = shadowOf(it).nextStartedActivityForResult }
            started != null
        }
        // Replies RESULT_OK with the file's URI, so the app writes to or reads from that file.
        app.onActivity { shadowOf(it).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun exportBackupRestoreAndARefusedFile() {
        val backend = Backend(server).login("ko@example.com", "secret-1", register = true)
        val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")
        val cash = add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        val food = add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        // Amount is in minor units: 2550 is 25.50 yuan, which the CSV check below relies on.
        val lunch = add("transactions", JSONObject().put("operationId", "op-1").put("kind", "EXPENSE").put("amount", "2550").put("accountId", cash)
            .put("categoryId", food).put("occurredAt", Instant.now().toString()).put("memo", "午饭").put("schemaVersion", 1).put("fields", JSONObject()))
        // The book the app works on carries a custom field, as one restored from an older backup would.
        val backup = backend.json("/books/$book/backup")
        val payload = backup.getJSONObject("payload")
        // Adds field-schema version 2 with one optional text field "who" for EXPENSE entries; the
        // lunch entry below moves to that version.
        payload.getJSONArray("fieldSchemas").put(JSONObject().put("version", 2).put("fields", JSONArray().put(JSONObject().put("id", "who").put("label", "为谁")
            .put("type", "text").put("required", false).put("enabled", true).put("order", 1).put("kinds", JSONArray().put("EXPENSE")))))
        payload.getJSONArray("transactions").objects().first { it.getString("id") == lunch }.put("schemaVersion", 2).put("fields", JSONObject().put("who", "孩子"))
        // The sha256 is recomputed over the edited payload so the restore accepts it; the new book
        // shows up as 家庭（恢复）.
        backend.call("/books/restore", "POST", backup.put("sha256", payloadSha256(payload)))

        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("ko@example.com", "secret-1", server)
        // Opens the book picker from the current book's name and switches to the restored copy,
        // the one that carries the custom field.
        rule.press("家庭")
        rule.press("家庭（恢复）")
        rule.press("设置")

        val csv = folder.newFile("month.csv")
        pick(app, "导出本月 CSV", csv)
        rule.waitForText("文件已保存")
        val lines = csv.readLines()
        assertEquals("id,type,amount_minor,amount_yuan,occurred_at,account,category,memo,original_id", lines.first())
        // The single data row must carry kind EXPENSE, 2550 minor units and 25.50 yuan.
        assertTrue(lines.drop(1).single().contains(",EXPENSE,2550,25.50,"))

        val file = folder.newFile("book.json")
        pick(app, "备份当前账本", file)
        rule.waitForText("文件已保存")
        // The restore below reads this file, so the test waits until it has content rather than
        // trusting the save message alone.
        rule.waitUntil(20_000) { file.length() > 0 }
        pick(app, "从备份恢复为新账本", file)
        rule.waitForText("已恢复为新账本")
        // Restoring the already restored book appends the suffix a second time.
        rule.waitForText("家庭（恢复）（恢复）")
        val copy = JSONArray(backend.call("/books")).objects().first { it.getString("name") == "家庭（恢复）（恢复）" }.getString("id")
        val entry = backend.json("/books/$copy/transactions").getJSONArray("items").objects().single()
        // The copy's only entry keeps its memo, the custom field value and schema version 2.
        assertEquals(listOf("午饭", "孩子", "2"), listOf(entry.getString("memo"), entry.getJSONObject("fields").getString("who"), entry.getString("schemaVersion")))

        // A backup whose payload was changed after it was made.
        val tampered = folder.newFile("tampered.json").apply {
            // Changes the first transaction's amount but keeps the stored sha256, so the checksum
            // no longer matches the payload.
            writeText(JSONObject(file.readText()).also { it.getJSONObject("payload").getJSONArray("transactions").getJSONObject(0).put("amount", "1") }.toString())
        }
        pick(app, "从备份恢复为新账本", tampered)
        rule.waitForText("备份校验失败")
        val notBackup = folder.newFile("notes.json").apply { writeText("""{"notes":"买菜"}""") }
        pick(app, "从备份恢复为新账本", notBackup)
        rule.waitForText("不是有效的备份文件")
        app.close()
    }
}
