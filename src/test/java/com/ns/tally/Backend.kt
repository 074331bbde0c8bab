package com.ns.tally

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/** Another client of the backend, as a second device or a script would be, to put data in beside the app. */
class Backend(private val server: String) {
    var token = ""

    fun call(path: String, method: String = "GET", body: JSONObject? = null): String {
        val connection = URI("$server/api/v1$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = connection.responseCode in 200..299
        val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        check(ok) { "$method $path: ${connection.responseCode} $text" }
        return text
    }

    fun json(path: String, method: String = "GET", body: JSONObject? = null) = JSONObject(call(path, method, body))

    fun login(email: String, password: String, register: Boolean = false): Backend {
        token = json(if (register) "/auth/register" else "/auth/login", "POST", JSONObject().put("email", email).put("password", password).put("mode", "script")).getString("token")
        return this
    }
}

/**
 * Android's HttpURLConnection sends PATCH; the JDK's, which the app gets under Robolectric, refuses
 * it. Its list of methods is changed in place: TRACE, which nothing here sends, gives way to PATCH.
 */
@Suppress("UNCHECKED_CAST")
fun allowPatch() {
    val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    val trace = methods.indexOf("TRACE")
    if (trace >= 0) methods[trace] = "PATCH"
}

/** A fresh install: no session, no cache. */
fun freshInstall() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.getSharedPreferences("ns-session", Context.MODE_PRIVATE).edit().clear().commit()
    context.deleteDatabase("ns-tally.db")
}
