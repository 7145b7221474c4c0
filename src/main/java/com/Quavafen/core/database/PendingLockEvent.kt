package com.Quavafen.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

// 待同步的锁定 / 解锁事件
@Entity(tableName = "pending_lock_events")
data class PendingLockEvent(
    @PrimaryKey(autoGenerate = true) val id:       Long   = 0,
    val eventType:             LockEventType,
    val occurredAt:            Long,              // 事件时刻（ms）
    val synced:                Boolean = false    // false=待上传, true=已上传
)
