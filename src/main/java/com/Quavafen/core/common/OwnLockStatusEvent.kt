package com.Quavafen.core.common

/**
 * 自身锁状态切换事件。
 *
 * @param isLocked 切换到锁定 (true) 或解锁 (false)
 * @param timestamp 切换发生时刻（ms）
 */
data class OwnLockStatusEvent(
    val isLocked:  Boolean,
    val timestamp: Long,
)
