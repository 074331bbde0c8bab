// Stands in for the app's backend in tests and local runs: the HTTP listener and the routing.
package com.ns.tally.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** Serves `data` under /api/v1 on 127.0.0.1. Stopping keeps the data; a new server over it resumes. */
class StubServer(val data: StubData = StubData()) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts listening; port 0 takes a free port. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        pool = executor
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val body = try {
            val request = Req.read(exchange)
            val answer = synchronized(data.lock) { data.dispatch(request) }
            when (val out = if (answer is Outward) answer.run(data.lock) else answer) {
                is Csv -> { type = "text/csv; charset=utf-8"; out.text }
                else -> out.toString()
            }
        } catch (f: Fail) {
            status = f.status
            jsonOf("message" to f.message).toString()
        } catch (e: JSONException) {
            status = 400
            jsonOf("message" to "请求格式无效").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            status = 400
            jsonOf("message" to "请求无效").toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** One request: method, path segments after /api/v1, query, body and bearer token. */
class Req(val method: String, val segs: List<String>, val query: Map<String, String>, private val bodyText: String, val token: String?) {
    private val params = HashMap<String, String>()
    lateinit var session: Session
    val userId: String get() = session.userId

    val body: JSONObject by lazy {
        if (bodyText.isBlank()) JSONObject()
        else runCatching { JSONObject(bodyText) }.getOrElse { fail(400, "请求格式无效") }
    }

    /** True when method and path match; "{name}" segments are captured for get(). */
    fun at(m: String, vararg pattern: String): Boolean {
        if (method != m || segs.size != pattern.size) return false
        if (pattern.indices.any { !pattern[it].startsWith("{") && pattern[it] != segs[it] }) return false
        pattern.indices.filter { pattern[it].startsWith("{") }.forEach { params[pattern[it].trim('{', '}')] = segs[it] }
        return true
    }

    operator fun get(name: String): String = params.getValue(name)

    /** A query parameter; null when absent or empty. */
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }

    companion object {
        fun read(exchange: HttpExchange): Req {
            val raw = exchange.requestURI.rawPath
            if (raw != "/api/v1" && !raw.startsWith("/api/v1/")) fail(404, "接口不存在")
            val segs = raw.removePrefix("/api/v1").split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
                URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
            }
            val auth = exchange.requestHeaders.getFirst("Authorization")
            val token = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            // The JDK's HttpURLConnection refuses PATCH, so a JVM client may send POST with this header.
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase() ?: exchange.requestMethod.uppercase()
            val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            return Req(method, segs, query, text, token)
        }
    }
}

internal fun StubData.dispatch(r: Req): Any {
    publicRoutes(r)?.let { return it }
    authenticate(r)
    return sessionRoutes(r) ?: bookRoutes(r) ?: basicRoutes(r) ?: ledgerRoutes(r) ?: reportRoutes(r) ?: backupRoutes(r)
        ?: modelRoutes(r) ?: agentRoutes(r)
        ?: fail(404, "接口不存在")
}

/** The book of the request's {b}, if it belongs to the caller. */
internal fun StubData.book(r: Req): Book = books.find(r["b"])?.takeIf { it.ownerId == r.userId } ?: fail(404, "账本不存在")

/** Runs the stub on -Dstub.port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val server = StubServer()
    val bound = server.start(port)
    println("Stub backend on http://127.0.0.1:$bound (API under /api/v1)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
