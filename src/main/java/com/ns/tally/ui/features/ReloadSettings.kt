/*
 * Passes the view model and the four states straight to reload, adding nothing of its own.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

suspend fun reloadSettings(vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>) {
    reload(vm, alive, settings, syncedAt, syncError)
}
