package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

suspend fun reloadSyncedAccount(vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>, message: MutableState<in String>) {
    reload(vm, alive, settings, syncedAt, syncError)
    // The message is written only if alive is still true after the suspending reload returns.
    if (alive.value) {
            message.value = "已同步账号配置"
    }
}
