/*
 * Room access to a queue of lock events: rows are inserted unsynced, read oldest first, flagged by
 * id, then purged.
 */
package com.Quavafen.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingLockEventDao {
    /**
     * An id of 0 lets Room generate a new key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: PendingLockEvent): Long

    @Query("UPDATE pending_lock_events SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("DELETE FROM pending_lock_events WHERE synced = 1")
    suspend fun deleteAllSynced()

    @Query("SELECT * FROM pending_lock_events WHERE synced = 0 ORDER BY occurredAt ASC")
    suspend fun getUnsynced(): List<PendingLockEvent>
}
