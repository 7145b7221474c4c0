/*
 * Holds an id, name and sharingEnabled flag, and ConnectionResponse embeds it as its peer.
 */
package com.Quavafen.core.network.dto

data class PeerDto(val id: String, val name: String, val sharingEnabled: Boolean)
