/*
 * Checks ModelConnectionForm: endpoint() derives the request URL from baseUrl and protocol, and
 * values() validates the fields and builds the map to send.
 */
package com.ns.tally.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ModelConnectionFormTest {
    @Test
    fun endpointFollowsTheProtocolWhateverSuffixTheAddressHas() {
        // baseUrl already ends in /chat/completions, yet each protocol gets its own path after
        // /v1. The gemini model name is percent-encoded, with its space written as %20.
        val form = ModelConnectionForm(baseUrl = "https://relay.example/v1/chat/completions", model = "models/gemini pro")
        assertEquals("https://relay.example/v1/chat/completions", form.endpoint())
        assertEquals("https://relay.example/v1/responses", form.copy(protocol = "openai-responses").endpoint())
        assertEquals("https://relay.example/v1/messages", form.copy(protocol = "anthropic").endpoint())
        assertEquals("https://relay.example/v1/models/gemini%20pro:generateContent", form.copy(protocol = "gemini").endpoint())
    }

    @Test
    fun valuesCheckTheFormAndCarryOnlyWhatIsSet() {
        val form = ModelConnectionForm(name = " 中转 ", model = "gpt", timeout = "30", version = 3)
        // Defaults fill protocol, baseUrl, jsonMode, allowPrivateNetwork and tokenParameter. The
        // name is trimmed, timeout becomes the number timeoutSeconds, and apiKey is left out
        // because it is unset.
        assertEquals(
            mapOf("name" to "中转", "protocol" to "openai-chat", "baseUrl" to "https://api.openai.com/v1", "model" to "gpt", "timeoutSeconds" to 30,
                "jsonMode" to true, "allowPrivateNetwork" to false, "tokenParameter" to "max_tokens", "version" to 3),
            form.values(),
        )
        assertEquals("请求超时应为5到120秒", assertThrows(IllegalArgumentException::class.java) { form.copy(timeout = "121").values() }.message)
        assertThrows(IllegalArgumentException::class.java) { form.copy(name = " ").values() }
        // Only http-style addresses are accepted; an ftp address is refused.
        assertThrows(IllegalArgumentException::class.java) { form.copy(baseUrl = "ftp://host/v1").values() }
        assertEquals("不能同时清除和填写密钥", assertThrows(IllegalArgumentException::class.java) { form.copy(apiKey = "k", clearApiKey = true).values() }.message)
        assertEquals("k", form.copy(apiKey = "k").values()["apiKey"])
    }
}
