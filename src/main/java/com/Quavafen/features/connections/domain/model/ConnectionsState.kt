/*
 * Immutable connections screen state whose defaults mean idle, with no code, no peers and no
 * error.
 */
package com.Quavafen.features.connections.domain.model

data class ConnectionsState(
    val isLoading: Boolean = false,
    val myConnectionCode: String = "",
    val connections: List<PeerInfo> = emptyList(),
    val error: String? = null,
    val connectSuccess: Boolean = false
)
