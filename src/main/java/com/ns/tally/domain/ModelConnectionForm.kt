/*
 * Holds the editable settings of a model connection, builds the request URL for the chosen
 * protocol and turns the fields into a checked map. endpoint() reads the raw fields. values()
 * checks name, model, protocol, URL, timeout and the key flags first, failing with
 * IllegalArgumentException at the first broken rule. Only then does it trim the fields and emit
 * them.
 */
package com.ns.tally.domain

import java.net.URI
import java.net.URLEncoder

data class ModelConnectionForm(val name: String = "", val protocol: String = "openai-chat", val baseUrl: String = "https://api.openai.com/v1", val model: String = "", val apiKey: String = "", val clearApiKey: Boolean = false, val timeout: String = "30", val jsonMode: Boolean = true, val allowPrivateNetwork: Boolean = false, val tokenParameter: String = "max_tokens", val version: Int? = null) {
    /**
     * One trailing known suffix is removed, then this protocol's suffix is added; e.g.
     * ".../v1/chat/completions" with "anthropic" becomes ".../v1/messages".
     */
    fun endpoint(): String {
        // Drop any known endpoint suffix so the protocol's own path can be appended.
        val base = baseUrl.trim().replace(Regex("/(chat/completions|responses|messages|models/[^/]+:generateContent)$"), "")
        val suffix = when (protocol) {
            "openai-chat" -> "/chat/completions"
            "openai-responses" -> "/responses"
            "anthropic" -> "/messages"
            else -> "/models/${URLEncoder.encode(model.removePrefix("models/"), "UTF-8").replace("+", "%20")}:generateContent"
        }
        return base + suffix
    }

    fun values(): Map<String, Any> {
        require(name.isNotBlank() && name.length <= 80 && model.isNotBlank() && model.length <= 200) { "" }
        require(protocol in listOf("openai-chat", "openai-responses", "anthropic", "gemini")) { "接口协议无效" }
        val uri = try {
            URI(baseUrl.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("接口地址无效")
        }
        // Only http or https URLs with a host pass; user info, a query or a fragment are rejected.
        require(uri.scheme in listOf("https", "http") && uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "" }
        val seconds = timeout.toIntOrNull()
        // Text that is not a number gives null and fails here; "4" and "121" are rejected, while
        // "5" and "120" pass.
        require(seconds != null && seconds in 5..120) { "请求超时应为5到120秒" }
        // A new key and clearApiKey cannot both be set; an empty apiKey is left out of the map.
        require(apiKey.isEmpty() || !clearApiKey) { "不能同时清除和填写密钥" }
        return buildMap {
            put("name", name.trim())
            put("protocol", protocol)
            put("baseUrl", baseUrl.trim())
            put("model", model.trim())
            put("timeoutSeconds", seconds)
            put("jsonMode", jsonMode)
            put("allowPrivateNetwork", allowPrivateNetwork)
            put("tokenParameter", tokenParameter)
            version?.let { put("version", it) }
            if (apiKey.isNotEmpty()) put("apiKey", apiKey)
            if (clearApiKey) put("clearApiKey", true)
        }
    }
}
