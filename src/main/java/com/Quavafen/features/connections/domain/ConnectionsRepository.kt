/*
 * Domain contract for joining a peer by code and listing current peers, both suspending and
 * returning Result.
 */
package com.Quavafen.features.connections.domain

import com.Quavafen.core.common.Result
import com.Quavafen.features.connections.domain.model.PeerInfo

interface ConnectionsRepository {
    suspend fun connect(code: String): Result<PeerInfo>
    suspend fun getConnections(): Result<List<PeerInfo>>
}
