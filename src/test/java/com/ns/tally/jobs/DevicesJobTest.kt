/*
 * Makes two sessions of one user: one through Backend, standing for another device, and one that
 * the app signs into. From the app's settings the other session is signed out, and its next
 * request must fail with 401. Logging out in the app must then clear the stored session and, for
 * that user and book, the cached books entry and the local drafts. The test reads
 * SharedPreferences and NsDatabase directly before and after the logout to check this.
 */
package com.ns.tally.jobs

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.data.local.NsDatabase
import com.ns.tally.press
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.type
import com.ns.tally.waitForNoText
import com.ns.tally.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the signed-in devices, one signed out from here; then logging out here clears this device. */
@RunWith(RobolectricTestRunner::class)
class DevicesJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"

    @After fun stop() = stub.stop()

    @Test
    fun signAnotherDeviceOutThenLogOutHere() {
        // The other device: a second session of the same user.
        val other = Backend(server).login("lu@example.com", "secret-1", register = true)
        val book = other.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        other.call("/books/$book/accounts", "POST", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("lu@example.com", "secret-1", server)
        rule.waitForText("本月收入")
        // Saves a draft so the device holds local data for the logout to clear.
        rule.press("记一笔")
        rule.type("金额（元）", "1")
        rule.press("存为草稿")
        rule.waitForNoText("正式入账需要网络；草稿不计入余额与报表。")

        rule.press("设置")
        // Both sessions are listed, each label starting with its client kind; the script one is
        // the Backend's, and it is removed next.
        rule.waitForText("mobile · ", substring = true)
        rule.waitForText("script · ", substring = true)
        rule.press("退出该设备")
        rule.waitForNoText("script · ", substring = true)
        // The IllegalStateException's message carries the HTTP status, so 401 shows the other
        // session no longer works.
        assertTrue(assertThrows(IllegalStateException::class.java) { other.call("/books") }.message!!.contains("401"))

        val context = ApplicationProvider.getApplicationContext<Context>()
        // The stored session is JSON; its userId keys both the cache entry and the drafts.
        val user = context.getSharedPreferences("ns-session", Context.MODE_PRIVATE).getString("session", null)!!.let { JSONObject(it).getString("userId") }
        val db = NsDatabase.open(context)
        // Before logout there is one draft for this user and book and a cached books list under
        // user:books.
        runBlocking { assertEquals(1 to true, db.drafts().observe(user, book).first().size to (db.cache().get("$user:books") != null)) }
        rule.press("退出登录")
        rule.waitForText("已清除本机会话和缓存。可在其他设备撤销失效会话。")
        rule.waitForText("服务器地址")
        // After logout the session, the books cache and the drafts must all be gone.
        assertEquals(null, context.getSharedPreferences("ns-session", Context.MODE_PRIVATE).getString("session", null))
        runBlocking {
            assertEquals(null, db.cache().get("$user:books"))
            assertEquals(emptyList<Any>(), db.drafts().observe(user, book).first())
        }
        db.close()
        app.close()
    }
}
