package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

suspend fun selectWithoutId(vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>, message: MutableState<in String>) {
    // Same as selectFromJson, but passes a null id to select.
    select(vm, alive, settings, syncedAt, syncError, message, null)
}
