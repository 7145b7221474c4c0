/*
 * Carries a step count for one date string; isActive stays false unless set.
 */
package com.Quavafen.core.network.dto

data class SyncStepsRequest(
    val stepCount: Int,
    val date: String,
    val isActive: Boolean = false
)
