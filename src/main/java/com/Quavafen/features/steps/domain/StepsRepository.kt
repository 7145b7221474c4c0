/*
 * Contract for step data: observing and updating a user's local count, pushing pending records to
 * the server, and reading peer or own steps.
 */
package com.Quavafen.features.steps.domain

import com.Quavafen.core.common.Result
import com.Quavafen.core.database.entity.StepRecordEntity
import com.Quavafen.features.steps.data.repository.PeerStepsResult
import kotlinx.coroutines.flow.Flow

interface StepsRepository {
    fun observeTodaySteps(userId: String): Flow<StepRecordEntity?>
    suspend fun updateLocalSteps(userId: String, stepCount: Int)
    /**
     * When callers omit isActive, it is false.
     */
    suspend fun syncPendingToServer(isActive: Boolean = false): Result<Int>
    suspend fun getPeerSteps(peerId: String): Result<PeerStepsResult>
    suspend fun getMySteps(date: String): MyStepsResult?
}
