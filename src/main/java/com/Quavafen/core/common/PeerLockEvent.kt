package com.Quavafen.core.common

/**
 * 某位好友锁定了设备。
 * @param userId      好友用户 ID
 * @param lockedAtMs  好友最新一次锁定时间戳（ms），可为 null
 */
data class PeerLockEvent(
    val userId:      String,
    val lockedAtMs:  Long? = null,
)
