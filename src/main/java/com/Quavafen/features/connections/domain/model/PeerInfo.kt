/*
 * Domain view of a connected peer, copied from the API's peer fields.
 */
package com.Quavafen.features.connections.domain.model

data class PeerInfo(
    val id: String,
    val name: String,
    val sharingEnabled: Boolean
)
