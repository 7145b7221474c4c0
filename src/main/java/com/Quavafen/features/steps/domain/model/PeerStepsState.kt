/*
 * Screen state for a peer's steps; the defaults give an idle, empty view with no error.
 */
package com.Quavafen.features.steps.domain.model

data class PeerStepsState(
    val isLoading: Boolean = false,
    val peerName: String = "",
    val stepCount: Int = 0,
    val error: String? = null,
    val isActive: Boolean = false,
    val lastActiveAt: String? = null
)
