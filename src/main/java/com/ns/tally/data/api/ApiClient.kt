/*
 * Sends one JSON request to the server stored in the session store and returns the response body
 * as text, running on the IO dispatcher. Each call first checks the stored server address, then
 * opens a connection and sets the method, timeouts and headers, including a bearer token when a
 * session exists. It writes the optional body, reads the success or error stream, and turns any
 * status outside 200..299 into HttpFailure. The read timeout comes from requestReadTimeout, which
 * chooses by path.
 */
package com.ns.tally.data.api

import com.ns.tally.BuildConfig
import com.ns.tally.data.repo.HttpFailure
import com.ns.tally.security.SessionStore
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient(private val sessions: SessionStore) {
    suspend fun request(
        path: String,
        method: String = "GET",
        body: String? = null
    ): String = withContext(Dispatchers.IO) {
        val base = URI(sessions.server)
        val https = base.scheme == "https"
        // Plain HTTP is accepted only in debug builds; every other scheme fails here with
        // IllegalArgumentException.
        require(https || (BuildConfig.DEBUG && base.scheme == "http")) { "服务器须使用 HTTPS" }
        // The path is appended by string concatenation, so user info, a query or a fragment in the
        // base address would end up in the wrong place.
        require(base.host != null && base.rawUserInfo == null && base.rawQuery == null && base.rawFragment == null) { "服务器地址无效" }
        val connection = URI(sessions.server + "/api/v1${path}").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // With redirects off, a 3xx status falls outside 200..299 and is raised as
            // HttpFailure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = requestReadTimeout(path)
            connection.setRequestProperty("Accept", "application/json")
            // When no session is stored, the request is sent without an Authorization header.
            sessions.read()?.let { connection.setRequestProperty("Authorization", "Bearer ${it.getString("token")}") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // errorStream can be null, and orEmpty turns that into "".
            val content = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                // A non-JSON 502 body, for example, yields the fallback text with 502 in it.
                val message = runCatching { JSONObject(content).getString("message") }.getOrDefault("请求失败 ($status)")
                throw HttpFailure(status, message)
            }
            content
        } finally {
            // Runs on both success and failure, including when HttpFailure is thrown.
            connection.disconnect()
        }
    }
}

// Agent endpoints can run long, so they get a longer read timeout.
fun requestReadTimeout(path: String): Int =
    if (path.startsWith("/agent/") || path.contains("/agent/drafts") || path.contains("/agent/batches")) {
        // For example, "/agent/run" gets 135000 ms and "/items" gets 25000 ms.
        135_000
    } else {
        25_000
    }
