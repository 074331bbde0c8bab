package com.ns.tally.ui.features

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ns.tally.domain.ModelRefreshGate

/** Flips liveness off and closes the refresh gate when the screen leaves. */
internal class ModelRefreshDisposable(
    private val gate: ModelRefreshGate,
    private val alive: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Clearing alive makes pending actions drop results that arrive after the screen leaves.
     */
    override fun dispose() { alive.value = false; gate.close() }
}
