/*
 * Submits text to the book's agent batches endpoint and returns the server reply as JSON.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

// 提交 agent 批次，返回服务端响应解析出的 JSON。
suspend fun submitBatch(vm: NsViewModel, book: String, requestId: MutableState<String>, text: MutableState<String>): JSONObject {
    // The requestId and text values are read once at call time; a reply that is not a JSON object
    // makes parsing throw.
    return JSONObject(vm.call("/books/$book/agent/batches", "POST", JSONObject().put("requestId", requestId.value).put("text", text.value)))
}
