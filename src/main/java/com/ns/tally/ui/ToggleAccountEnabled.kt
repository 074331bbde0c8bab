/*
 * Flips an account's enabled flag on the server, then refreshes.
 */
package com.ns.tally.ui

import com.ns.tally.ui.components.str

import org.json.JSONObject

internal suspend fun toggleAccountEnabled(vm: NsViewModel, s: NsState, a: JSONObject) {
    // A missing flag reads as false, so the PATCH sends true.
    vm.call("/books/${s.book}/accounts/${a.str("id")}", "PATCH", JSONObject().put("enabled", !a.optBoolean("enabled")))
    vm.refresh()
}
