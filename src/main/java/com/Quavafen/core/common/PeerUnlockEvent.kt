package com.Quavafen.core.common

/**
 * 某位好友的解锁信息。
 * @param userId       好友用户 ID
 * @param unlockedAtMs 解锁时间戳（ms）
 */
data class PeerUnlockEvent(
    val userId:        String,
    val unlockedAtMs:  Long,
)
