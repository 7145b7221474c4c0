/*
 * Has the same single Long occurredAt field as ActivityEventRequest but is a separate type, so the
 * two never compare equal.
 */
package com.Quavafen.core.network.dto

data class LockEventRequest(
    val occurredAt: Long
)
