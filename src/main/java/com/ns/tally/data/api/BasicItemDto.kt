/*
 * Holds one named, ordered item with an enabled flag, icon, parent link and timestamps.
 */
package com.ns.tally.data.api

data class BasicItemDto(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val icon: String,
    val sortOrder: Int,
    val version: Int,
    val parentId: String,
    val createdAt: String,
    val updatedAt: String
)
