/*
 * Carries one peer's step count for a date, with nullable timestamps; isActive defaults to false
 * and lastActiveAt to null when omitted.
 */
package com.Quavafen.core.network.dto

data class PeerStepsResponse(
    val userId: String,
    val userName: String,
    val date: String,
    val stepCount: Int,
    val updatedAt: String?,
    val isActive: Boolean = false,
    val lastActiveAt: String? = null
)
