/*
 * Combines a nullable unlockedAt string with isLocked and isOnline flags, none of which has a
 * default.
 */
package com.Quavafen.core.network.dto

data class OwnActivityResponse(
    val unlockedAt: String?,
    val isLocked: Boolean,
    val isOnline: Boolean
)
