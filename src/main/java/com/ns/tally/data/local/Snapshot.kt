/*
 * Cached JSON text under a string key, with the owning user and the save time in epoch
 * milliseconds.
 */
package com.ns.tally.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "snapshots")
data class Snapshot(
    @PrimaryKey val key: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val json: String,
    @ColumnInfo(name = "saved_at") val savedAt: Long,
)
