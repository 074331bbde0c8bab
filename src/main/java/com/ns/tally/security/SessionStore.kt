package com.ns.tally.security

import android.content.Context
import org.json.JSONObject

/**
 * The signed-in session, the server address and the assistant's pending confirms, kept in the
 * app's private preferences.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("ns-session", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString("server", "").orEmpty()
        set(value) { prefs.edit().putString("server", value.trim().trimEnd('/')).apply() }

    fun read(): JSONObject? = prefs.getString("session", null)?.let(::JSONObject)

    fun save(userId: String, token: String) {
        prefs.edit().putString("session", JSONObject().put("userId", userId).put("token", token).toString()).apply()
    }

    /** Drops everything but the server address. */
    fun clear() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it != "server" }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun agentRecovery(book: String): JSONObject? = prefs.getString("agent-recovery:$book", null)?.let(::JSONObject)

    fun saveAgentRecovery(book: String, draft: JSONObject) {
        prefs.edit().putString("agent-recovery:$book", draft.toString()).apply()
    }

    fun clearAgentRecovery(book: String) {
        prefs.edit().remove("agent-recovery:$book").apply()
    }
}
