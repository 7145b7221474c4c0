/*
 * Keeps the day's step count in the local Room table and pushes it to the server later, while peer
 * counts and the user's own server-side counts are read straight from the API. Writes go through
 * updateLocalSteps, which marks the row PENDING. syncPendingToServer, called from the sync worker,
 * uploads PENDING rows one by one and flips each one to SYNCED on success. Every date key comes
 * from today(), so local rows and peer queries follow the device's current local date.
 */
package com.Quavafen.features.steps.data.repository

import com.Quavafen.core.common.Result
import com.Quavafen.core.database.dao.StepRecordDao
import com.Quavafen.core.database.entity.StepRecordEntity
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.core.network.dto.MyStepsResponse
import com.Quavafen.core.network.dto.PeerStepsResponse
import com.Quavafen.core.network.dto.SyncStepsRequest
import com.Quavafen.features.steps.domain.MyStepsResult
import com.Quavafen.features.steps.domain.StepsRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow

/**
 * Offline-first repository implementation.
 *
 * Data flow:
 *  1. Read  : Room first → UI reflects local data
 *  2. Write : Write to Room immediately as PENDING
 *  3. Sync  : syncPendingToServer() pushes PENDING records and marks them SYNCED
 */
class StepsRepositoryImpl(
    private val stepRecordDao: StepRecordDao,
    private val apiService: ApiService
) : StepsRepository {

    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    override fun observeTodaySteps(userId: String): Flow<StepRecordEntity?> =
        stepRecordDao.observeRecord(userId, today())

    /**
     * Counts only move upward. With 500 stored, a reading of 480 is ignored, while 620 overwrites
     * it and sets the row back to PENDING even if it was already SYNCED.
     */
    override suspend fun updateLocalSteps(userId: String, stepCount: Int) {
        val date = today()
        val existing = stepRecordDao.getRecord(userId, date)
        if (existing == null) {
            stepRecordDao.upsert(
                StepRecordEntity(
                    userId = userId,
                    stepCount = stepCount,
                    date = date,
                    syncStatus = SyncStatus.PENDING
                )
            )
        } else if (stepCount > existing.stepCount) {
            // Only update if count actually increased
            stepRecordDao.updateStepCount(
                userId = userId,
                date = date,
                count = stepCount,
                timestamp = System.currentTimeMillis(),
                status = SyncStatus.PENDING
            )
        }
    }

    override suspend fun syncPendingToServer(isActive: Boolean): Result<Int> {
        val pending = stepRecordDao.getRecordsByStatus(SyncStatus.PENDING)
        if (pending.isEmpty()) return Result.Success(0)

        var syncedCount = 0
        // Each row is sent as its own request with the same isActive flag. A non-successful
        // response or an exception leaves that row PENDING without stopping the loop. With three
        // rows where one throws and one gets an error status, the result is Success(1).
        pending.forEach { record ->
            try {
                val response = apiService.syncSteps(
                    SyncStepsRequest(
                        record.stepCount,
                        record.date,
                        isActive
                    )
                )
                if (response.isSuccessful) {
                    stepRecordDao.updateSyncStatus(record.id, SyncStatus.SYNCED)
                    syncedCount++
                }
            } catch (_: Exception) {
                // Leave as PENDING — will be retried on next sync cycle
            }
        }
        return Result.Success(syncedCount)
    }

    /**
     * Always asks for the peer's count on today's date. An error status or empty body becomes a
     * fixed message, and a thrown exception becomes its own message.
     */
    override suspend fun getPeerSteps(peerId: String): Result<PeerStepsResult> = try {
        val response = apiService.getPeerSteps(peerId, today())
        if (response.isSuccessful && response.body() != null) {
            val dto = response.body()!!
            Result.Success(
                PeerStepsResult(
                    userName = dto.userName,
                    stepCount = dto.stepCount,
                    date = dto.date,
                    isActive = dto.isActive,
                    lastActiveAt = dto.lastActiveAt
                )
            )
        } else {
            Result.Error("Could not load steps")
        }
    } catch (e: Exception) {
        Result.Error(e.message ?: "Network error")
    }

    /**
     * Null stands for an error status, an empty body and an exception alike, so callers cannot
     * tell them apart.
     */
    override suspend fun getMySteps(date: String): MyStepsResult? = try {
        val response = apiService.getMySteps(date)
        if (response.isSuccessful && response.body() != null) {
            val dto = response.body()!!
            MyStepsResult(
                date = dto.date,
                stepCount = dto.stepCount,
                isActive = dto.isActive,
                lastActiveAt = dto.lastActiveAt
            )
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * ISO local date in the device's default time zone, so the key rolls over at local midnight.
     */
    private fun today(): String = LocalDate.now().format(dateFormatter)
}
