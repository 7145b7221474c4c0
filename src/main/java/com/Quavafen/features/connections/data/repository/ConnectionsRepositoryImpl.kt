/*
 * Turns the API service's connection responses into domain results. Each call maps a successful
 * response with a body to PeerInfo values. HTTP failures or thrown exceptions become Result.Error
 * and are never rethrown.
 */
package com.Quavafen.features.connections.data.repository

import com.Quavafen.core.common.Result
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.core.network.dto.CreateConnectionRequest
import com.Quavafen.features.connections.domain.ConnectionsRepository
import com.Quavafen.features.connections.domain.model.PeerInfo

class ConnectionsRepositoryImpl(
    private val apiService: ApiService
) : ConnectionsRepository {

    override suspend fun connect(code: String): Result<PeerInfo> {
        return try {
            // The code is uppercased before it is sent, so "ab12" and "AB12" produce the same
            // request.
            val response = apiService.createConnection(
                CreateConnectionRequest(code.uppercase())
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                Result.Success(PeerInfo(body.peer.id, body.peer.name, body.peer.sharingEnabled))
            } else {
                // The server's error body text is used in preference to the fixed message, and the
                // HTTP status code is passed along.
                Result.Error(response.errorBody()?.string() ?: "Connection failed", response.code())
            }
        } catch (e: Exception) {
            Result.Error(e.message ?: "Network error")
        }
    }

    override suspend fun getConnections(): Result<List<PeerInfo>> {
        return try {
            val response = apiService.getConnections()
            if (response.isSuccessful && response.body() != null) {
                Result.Success(response.body()!!.map {
                    PeerInfo(it.peer.id, it.peer.name, it.peer.sharingEnabled)
                })
            } else {
                // Unlike connect, this keeps no status code or server text.
                Result.Error("Failed to load connections")
            }
        } catch (e: Exception) {
            Result.Error(e.message ?: "Network error")
        }
    }
}
