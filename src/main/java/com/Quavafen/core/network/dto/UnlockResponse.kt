/*
 * Holds a success flag and an unlockedAt time string.
 */
package com.Quavafen.core.network.dto

data class UnlockResponse(
    val success: Boolean,
    val unlockedAt: String
)
