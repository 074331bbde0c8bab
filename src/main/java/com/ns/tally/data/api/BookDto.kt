/*
 * Immutable record of a book's id, name, currency, time zone and version.
 */
package com.ns.tally.data.api

data class BookDto(
    val id: String,
    val name: String,
    val currency: String,
    val timeZone: String,
    val version: Int,
)
