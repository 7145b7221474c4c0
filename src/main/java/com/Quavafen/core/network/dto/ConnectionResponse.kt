/*
 * Groups an id, status and createdAt, all plain strings, with one nested PeerDto for the other
 * side.
 */
package com.Quavafen.core.network.dto

data class ConnectionResponse(
    val id: String,
    val status: String,
    val peer: PeerDto,
    val createdAt: String
)
