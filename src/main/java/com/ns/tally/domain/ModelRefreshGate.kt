/*
 * A ticket taken before a refresh is accepted only if no mutation or close() has moved the epoch
 * since, no mutation is running, and the gate is open.
 */
package com.ns.tally.domain

const val MODEL_ACCOUNT_SYNC_MS = 5000L

/**
 * A null id is never stale.
 */
fun modelEditorStale(id: String?, version: Int?, remoteVersion: Int?) =
    id != null && version != remoteVersion

class ModelRefreshGate {
    private var epoch = 0L
    private var mutating = false
    private var closed = false

    fun ticket() = epoch

    fun accepts(ticket: Long) = !closed && !mutating && epoch == ticket

    fun beginMutation() {
        epoch += 1
        mutating = true
    }

    fun endMutation() {
        mutating = false
    }

    fun close() {
        closed = true
        epoch += 1
    }
}
