/*
 * Holds three process-wide sticky event streams that modules emit into and collect from. Each
 * private mutable flow is exposed only as a read-only SharedFlow, so publishing goes through the
 * suspend emit functions.
 */
package com.Quavafen.core.common

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 跨模块事件总线：通知状态同步。
 *
 * 三类事件均为 replay=1 粘性流，新订阅者立即拿到最后一次值；
 * 缓冲区满时丢弃最旧的事件。
 *
 *  - [peerUnlocked]：好友解锁事件。
 *  - [peerLocked]：好友锁定事件。
 *  - [ownLockStatus]：自身锁状态切换事件。
 */
object ActivityEventBus {

    /**
     * With DROP_OLDEST, emit never suspends. Replay 1 plus 16 extra slots lets a collector lag 17
     * events before the oldest is lost.
     */
    private val _peerUnlocked = MutableSharedFlow<PeerUnlockEvent>(
        replay           = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val peerUnlocked: SharedFlow<PeerUnlockEvent> = _peerUnlocked.asSharedFlow()

    suspend fun emit(event: PeerUnlockEvent) = _peerUnlocked.emit(event)

    private val _peerLocked = MutableSharedFlow<PeerLockEvent>(
        replay          = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val peerLocked: SharedFlow<PeerLockEvent> = _peerLocked.asSharedFlow()

    suspend fun emit(event: PeerLockEvent) = _peerLocked.emit(event)

    /**
     * This stream holds 1 + 4 = 5 slots, so bursts beyond five drop the oldest.
     */
    private val _ownLockStatus = MutableSharedFlow<OwnLockStatusEvent>(
        replay          = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val ownLockStatus: SharedFlow<OwnLockStatusEvent> = _ownLockStatus.asSharedFlow()

    suspend fun emitOwnLockStatus(event: OwnLockStatusEvent) = _ownLockStatus.emit(event)
}
