/*
 * Room queries for daily step rows keyed by user and date, with one-shot and Flow reads,
 * replace-on-conflict writes, and sync-status lookups and updates.
 */
package com.Quavafen.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.Quavafen.core.database.entity.StepRecordEntity
import com.Quavafen.core.database.entity.SyncStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface StepRecordDao {

    /**
     * A row that clashes on the unique userId and date index is deleted and reinserted, so passing
     * id 0 yields a new generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: StepRecordEntity): Long

    @Query("SELECT * FROM step_records WHERE userId = :userId AND date = :date LIMIT 1")
    suspend fun getRecord(userId: String, date: String): StepRecordEntity?

    @Query("SELECT * FROM step_records WHERE userId = :userId AND date = :date LIMIT 1")
    fun observeRecord(userId: String, date: String): Flow<StepRecordEntity?>

    @Query("SELECT * FROM step_records WHERE syncStatus = :status")
    suspend fun getRecordsByStatus(status: SyncStatus): List<StepRecordEntity>

    @Query("UPDATE step_records SET syncStatus = :status WHERE id = :id")
    suspend fun updateSyncStatus(id: Long, status: SyncStatus)

    /**
     * Matches by userId and date, so it changes nothing when that day has no row yet.
     */
    @Query("UPDATE step_records SET stepCount = :count, lastUpdatedAt = :timestamp, syncStatus = :status WHERE userId = :userId AND date = :date")
    suspend fun updateStepCount(userId: String, date: String, count: Int, timestamp: Long, status: SyncStatus)
}
