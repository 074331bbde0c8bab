/*
 * Immutable category record in which parentId is required, while icon, sortOrder and version
 * default to null when omitted.
 */
package com.ns.tally.data.api

data class CategoryDto(
    val id: String,
    val name: String,
    val kind: String,
    val parentId: String,
    val enabled: Boolean,
    val icon: String? = null,
    val sortOrder: Int? = null,
    val version: Int? = null,
)
