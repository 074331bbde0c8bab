/*
 * Room database over the snapshots and drafts tables at schema version 1; open builds a new
 * instance on the ns-tally.db file on each call.
 */
package com.ns.tally.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Snapshot::class, Draft::class], version = 1, exportSchema = true)
abstract class NsDatabase : RoomDatabase() {
    abstract fun cache(): CacheDao
    abstract fun drafts(): DraftDao

    companion object {
        fun open(context: Context): NsDatabase = Room.databaseBuilder(
            context,
            NsDatabase::class.java,
            "ns-tally.db",
        ).build()
    }
}
