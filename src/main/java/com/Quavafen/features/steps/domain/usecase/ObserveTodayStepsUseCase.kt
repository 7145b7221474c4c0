/*
 * Returns StepsRepository's flow of a user's record for today as it comes; the element type is
 * nullable, so collectors must handle null.
 */
package com.Quavafen.features.steps.domain.usecase

import com.Quavafen.core.database.entity.StepRecordEntity
import com.Quavafen.features.steps.domain.StepsRepository
import kotlinx.coroutines.flow.Flow

class ObserveTodayStepsUseCase(private val stepsRepository: StepsRepository) {
    operator fun invoke(userId: String): Flow<StepRecordEntity?> = stepsRepository.observeTodaySteps(userId)
}
