/*
 * Screen state for the user's own steps; the defaults assume a sensor is present, permission is
 * not yet granted and sync is pending.
 */
package com.Quavafen.features.steps.domain.model

import com.Quavafen.core.database.entity.SyncStatus

data class StepsState(
    val todaySteps: Int = 0,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val sensorAvailable: Boolean = true,
    val permissionGranted: Boolean = false,
    val isActive: Boolean = false,
    val lastActiveAt: String? = null
)
