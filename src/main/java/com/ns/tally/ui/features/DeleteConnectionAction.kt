/*
 * Sends a DELETE for the target connection and then calls reload with the shared screen state, so
 * the reload runs only after the server call returns.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

/** Deletes a connection, clears the pending delete id and reloads. */
internal class DeleteConnectionAction(
    private val vm: NsViewModel,
    private val target: String,
    private val alive: MutableState<Boolean>,
    private val deleteId: MutableState<String?>,
    private val settings: MutableState<JSONObject?>,
    private val syncedAt: MutableState<String>,
    private val syncError: MutableState<String>,
) {
    suspend operator fun invoke() {
        vm.call("/agent/connections/$target", "DELETE")
        // The screen may have been disposed while the call was suspended, which sets alive to
        // false, so the pending delete id is cleared only on a live screen.
        if (alive.value) deleteId.value = null
        reload(vm, alive, settings, syncedAt, syncError)
    }
}
