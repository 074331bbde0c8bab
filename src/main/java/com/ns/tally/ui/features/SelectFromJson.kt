package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

suspend fun selectFromJson(c: JSONObject, vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>, message: MutableState<in String>) {
    // Whatever str returns for "id" is passed on unchanged.
    val id = c.str("id")
    select(vm, alive, settings, syncedAt, syncError, message, id)
}
