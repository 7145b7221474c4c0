package com.Quavafen.features.steps.data.repository

/**
 * Lightweight domain model for a peer's step count, returned by getPeerSteps.
 */
data class PeerStepsResult(
    val userName: String,
    val stepCount: Int,
    val date: String,
    val isActive: Boolean = false,
    val lastActiveAt: String? = null
)
