/*
 * Wraps the shared select helper so the screen can run it as a single suspend call, passing in its
 * liveness, settings, sync and message state.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

/** Selects the connection with the current id. */
internal class SelectConnectionAction(
    private val id: MutableState<String?>,
    private val vm: NsViewModel,
    private val alive: MutableState<Boolean>,
    private val settings: MutableState<JSONObject?>,
    private val syncedAt: MutableState<String>,
    private val syncError: MutableState<String>,
    private val message: MutableState<String>,
) {
    /**
     * id is read when invoked, not when constructed, so the latest choice is used; a null id is
     * passed through unchanged.
     */
    suspend operator fun invoke() = select(vm, alive, settings, syncedAt, syncError, message, id.value)
}
