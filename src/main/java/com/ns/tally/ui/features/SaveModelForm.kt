package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.domain.ModelConnectionForm
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

suspend fun saveModelForm(vm: NsViewModel, form: ModelConnectionForm, id: MutableState<String?>, alive: MutableState<Boolean>, formState: MutableState<in ModelConnectionForm>, dirty: MutableState<Boolean>, models: MutableState<List<String>>, error: MutableState<String>, message: MutableState<in String>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>) {
    val current = id.value
    // With id "7" the path is /agent/connections/7; with no id it stays /agent/connections.
    val path = "/agent/connections" + if (current == null) "" else "/" + current
    // New connections are created, existing ones are patched
    val method = if (id.value == null) "POST" else "PATCH"
    val saved = JSONObject(vm.call(path, method, JSONObject(form.values())))
    // Local states are touched only if alive is still true after the network call.
    if (alive.value) {
            edit(id, formState, dirty, models, error, message, saved)
            message.value = "配置已保存，可测试连接，通过后启用"
    }
    // reload runs even when alive is false.
    reload(vm, alive, settings, syncedAt, syncError)
}
