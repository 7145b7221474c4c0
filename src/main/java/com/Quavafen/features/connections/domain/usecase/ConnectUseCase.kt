/*
 * Sends a peer's connection code to ConnectionsRepository.connect and returns its Result with the
 * connected PeerInfo unchanged.
 */
package com.Quavafen.features.connections.domain.usecase

import com.Quavafen.core.common.Result
import com.Quavafen.features.connections.domain.ConnectionsRepository
import com.Quavafen.features.connections.domain.model.PeerInfo

class ConnectUseCase(private val connectionsRepository: ConnectionsRepository) {
    suspend operator fun invoke(code: String): Result<PeerInfo> = connectionsRepository.connect(code)
}
