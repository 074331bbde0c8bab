/*
 * Room queries for drafts: put replaces by id, and observe is a Flow of one user's drafts for a
 * book, ordered by id descending as text and re-emitted when the table changes.
 */
package com.ns.tally.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DraftDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(value: Draft)

    @Query("select * from drafts where id=:id")
    suspend fun get(id: String): Draft?

    @Query("select * from drafts where user_id=:user and book_id=:book order by id desc")
    fun observe(user: String, book: String): Flow<List<Draft>>

    @Query("delete from drafts where id=:id")
    suspend fun remove(id: String)

    @Query("delete from drafts where user_id=:user")
    suspend fun clear(user: String)
}
