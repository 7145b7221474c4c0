/*
 * Holds a single Long occurredAt as an immutable value, with data-class equality and copy.
 */
package com.Quavafen.core.network.dto

data class ActivityEventRequest(
    val occurredAt: Long
)
