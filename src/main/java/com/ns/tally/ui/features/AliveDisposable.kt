/*
 * Compose disposal handle that sets a shared alive flag to false once its effect is disposed.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// 释放时把 alive 标记为 false。
private class AliveDisposable(private val alive: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() { alive.value = false }
}
