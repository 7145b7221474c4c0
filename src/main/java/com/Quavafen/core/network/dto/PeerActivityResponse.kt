/*
 * Has the same three fields as OwnActivityResponse, with an added userId string placed first.
 */
package com.Quavafen.core.network.dto

data class PeerActivityResponse(
    val userId: String,
    val unlockedAt: String?,
    val isLocked: Boolean,
    val isOnline: Boolean
)
