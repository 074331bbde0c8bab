/*
 * Cancels one draft on the server and returns the parsed reply.
 */
package com.ns.tally.ui.features

import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

// 取消草稿。
suspend fun cancelDraft(vm: NsViewModel, path: String, d: JSONObject): JSONObject {
    // The draft's version is sent as baseVersion; optInt sends 0 when version is absent.
    return JSONObject(vm.call("$path/${d.str("id")}/cancel", "POST", JSONObject().put("baseVersion", d.optInt("version"))))
}
