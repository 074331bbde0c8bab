// Stands in for the app's backend in tests and local runs: accounts of users, sign-in and sessions.
package com.ns.tally.stub

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

const val EXPIRED = "登录已失效，请重新登录"

/** Routes open without a token. */
internal fun StubData.publicRoutes(r: Req): Any? = when {
    r.at("POST", "auth", "register") -> register(r.body)
    r.at("POST", "auth", "login") -> login(r.body)
    else -> null
}

/** Sets r.session from the bearer token, or answers 401. */
internal fun StubData.authenticate(r: Req) {
    val hash = sha256Hex(r.token ?: fail(401, EXPIRED))
    r.session = sessions.values.firstOrNull { it.tokenHash == hash && !it.revoked } ?: fail(401, EXPIRED)
}

internal fun StubData.sessionRoutes(r: Req): Any? = when {
    r.at("POST", "auth", "logout") -> { r.session.revoked = true; JSONObject() }
    r.at("GET", "auth", "sessions") -> JSONArray(
        sessions.values.filter { it.userId == r.userId && !it.revoked }.map {
            jsonOf("id" to it.id, "mode" to it.mode, "createdAt" to it.createdAt, "current" to (it.id == r.session.id))
        }
    )
    r.at("DELETE", "auth", "sessions", "{id}") -> {
        val target = sessions.find(r["id"])?.takeIf { it.userId == r.userId && !it.revoked } ?: fail(404, "会话不存在")
        target.revoked = true
        JSONObject()
    }
    else -> null
}

private fun credentials(b: JSONObject): Pair<String, String> {
    val email = b.text("email")?.trim()?.lowercase().orEmpty()
    val password = b.text("password").orEmpty()
    if (email.isEmpty() || password.isEmpty()) fail(400, "请输入邮箱和密码")
    return email to password
}

private fun StubData.register(b: JSONObject): JSONObject {
    val (email, password) = credentials(b)
    if (users.values.any { it.email == email }) fail(409, "该邮箱已注册")
    val salt = ByteArray(16).also { random.nextBytes(it) }
    val user = User(newId("u"), email, salt, pbkdf2(password, salt))
    users[user.id] = user
    return openSession(user, b)
}

private fun StubData.login(b: JSONObject): JSONObject {
    val (email, password) = credentials(b)
    val user = users.values.firstOrNull { it.email == email }
    if (user == null || !MessageDigest.isEqual(user.hash, pbkdf2(password, user.salt))) fail(401, "邮箱或密码错误")
    return openSession(user, b)
}

/** A new session; only the token's SHA-256 is kept. */
private fun StubData.openSession(user: User, b: JSONObject): JSONObject {
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    val session = Session(newId("s"), user.id, sha256Hex(token), b.ref("mode") ?: "mobile", now())
    sessions[session.id] = session
    return jsonOf("user" to jsonOf("id" to user.id, "email" to user.email), "token" to token)
}

private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded
