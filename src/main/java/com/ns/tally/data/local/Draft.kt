/*
 * Room row for a queued request to send; unknown marks a send whose result is unconfirmed, and it
 * blocks overwrite and discard.
 */
package com.ns.tally.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drafts")
data class Draft(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "book_id") val bookId: String,
    val path: String,
    val method: String,
    val body: String,
    val unknown: Boolean,
)
