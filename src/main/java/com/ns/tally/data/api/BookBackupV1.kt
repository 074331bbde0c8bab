/*
 * Holds a version number, a string-keyed payload map and a sha256 string.
 */
package com.ns.tally.data.api

data class BookBackupV1(
    val version: Int,
    val payload: Map<String, Any?>,
    val sha256: String
)
