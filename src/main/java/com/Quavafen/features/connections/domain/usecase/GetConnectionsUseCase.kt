/*
 * Returns ConnectionsRepository.getConnections as it comes; ConnectViewModel and HomeContent both
 * call it for their peer lists.
 */
package com.Quavafen.features.connections.domain.usecase

import com.Quavafen.core.common.Result
import com.Quavafen.features.connections.domain.ConnectionsRepository
import com.Quavafen.features.connections.domain.model.PeerInfo

class GetConnectionsUseCase(private val connectionsRepository: ConnectionsRepository) {
    suspend operator fun invoke(): Result<List<PeerInfo>> = connectionsRepository.getConnections()
}
