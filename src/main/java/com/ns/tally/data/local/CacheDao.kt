/*
 * Room queries for snapshots: put replaces a row with the same key; the deletes are scoped by
 * user_id.
 */
package com.ns.tally.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(value: Snapshot)

    @Query("select * from snapshots where `key`=:key")
    suspend fun get(key: String): Snapshot?

    @Query("delete from snapshots where user_id=:user")
    suspend fun clear(user: String)

    /**
     * SQL || concatenates, so this removes only the user's rows keyed exactly book or
     * book:categories.
     */
    @Query("delete from snapshots where user_id=:user and (`key`=:book or `key`=:book || ':categories')")
    suspend fun clearBook(user: String, book: String)
}
