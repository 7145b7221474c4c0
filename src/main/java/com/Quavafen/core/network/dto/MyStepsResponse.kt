/*
 * Holds a date string and an Int step count; updatedAt may be null, while isActive and
 * lastActiveAt default to false and null when omitted.
 */
package com.Quavafen.core.network.dto

data class MyStepsResponse(
    val date: String,
    val stepCount: Int,
    val updatedAt: String?,
    val isActive: Boolean = false,
    val lastActiveAt: String? = null,
)
