package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

/** Fires a test request against a connection, reporting latency back as a message. */
internal class TestConnectionAction(
    private val vm: NsViewModel,
    private val id: MutableState<String?>,
    private val alive: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = JSONObject(vm.call("/agent/connections/${id.value}/test", "POST"))
        // optInt gives 0 when latencyMs is absent or not a number, e.g. "OK · 0ms"; nothing is
        // written once the screen has left.
        if (alive.value) message.value = result.str("message") + " · " + result.optInt("latencyMs") + "ms"
    }
}
