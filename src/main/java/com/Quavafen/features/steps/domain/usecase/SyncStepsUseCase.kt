/*
 * Forwards to StepsRepository.syncPendingToServer with isActive, false unless given, and returns
 * its Result<Int> unchanged.
 */
package com.Quavafen.features.steps.domain.usecase

import com.Quavafen.core.common.Result
import com.Quavafen.features.steps.domain.StepsRepository

class SyncStepsUseCase(private val stepsRepository: StepsRepository) {
    suspend operator fun invoke(isActive: Boolean = false): Result<Int> =
        stepsRepository.syncPendingToServer(isActive)
}
