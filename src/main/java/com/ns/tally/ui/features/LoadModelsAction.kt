package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

/** Pulls the live model list for a connection (POST) and stores it with the server's message. */
internal class LoadModelsAction(
    private val vm: NsViewModel,
    private val id: MutableState<String?>,
    private val alive: MutableState<Boolean>,
    private val models: MutableState<List<String>>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = JSONObject(vm.call("/agent/connections/${id.value}/models", "POST"))
        // The call suspends, so the screen may have left by now; if so, skip writing state.
        if (!alive.value) return
        // A missing "models" key throws here, before either state is changed.
        val arr = result.getJSONArray("models")
        models.value = (0 until arr.length()).map { arr.getString(it) }
        message.value = result.str("message")
    }
}
