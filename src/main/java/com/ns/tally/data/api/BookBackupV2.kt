/*
 * Holds a version number, an untyped key-value payload map and a sha256 string.
 */
package com.ns.tally.data.api

data class BookBackupV2(
    val version: Int,
    val payload: Map<String, Any?>,
    val sha256: String,
)
