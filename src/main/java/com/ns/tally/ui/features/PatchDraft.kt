/*
 * Sends a partial update for one draft and returns the parsed reply.
 */
package com.ns.tally.ui.features

import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

// 修改草稿。
suspend fun patchDraft(vm: NsViewModel, path: String, d: JSONObject, patch: JSONObject): JSONObject {
    // The patch travels beside baseVersion, taken from the draft's version, or 0 when absent.
    return JSONObject(vm.call("$path/${d.str("id")}", "PATCH", JSONObject().put("baseVersion", d.optInt("version")).put("patch", patch)))
}
