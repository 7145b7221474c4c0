/*
 * One date's step count, active flag and optional last-active time.
 */
package com.Quavafen.features.steps.domain

data class MyStepsResult(
    val date: String,
    val stepCount: Int,
    val isActive: Boolean,
    val lastActiveAt: String?
)
