/*
 * Asks StepsRepository for one peer's steps by id and returns the PeerStepsResult inside its
 * Result unchanged.
 */
package com.Quavafen.features.steps.domain.usecase

import com.Quavafen.core.common.Result
import com.Quavafen.features.steps.data.repository.PeerStepsResult
import com.Quavafen.features.steps.domain.StepsRepository

class GetPeerStepsUseCase(private val stepsRepository: StepsRepository) {
    suspend operator fun invoke(peerId: String): Result<PeerStepsResult> = stepsRepository.getPeerSteps(peerId)
}
