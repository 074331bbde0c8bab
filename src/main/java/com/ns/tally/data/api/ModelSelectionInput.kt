/*
 * Data class pairing a mode string with a connection id that defaults to null.
 */
package com.ns.tally.data.api

data class ModelSelectionInput(
    val mode: String,
    val connectionId: String? = null,
)
