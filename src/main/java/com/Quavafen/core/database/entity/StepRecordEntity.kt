/*
 * Holds one user's step total for one date, with its last change time and sync state.
 */
package com.Quavafen.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row for each userId and date pair.
 */
@Entity(
    tableName = "step_records",
    indices = [
        Index(value = ["userId", "date"], unique = true),
        Index(value = ["userId"]),
        Index(value = ["syncStatus"])
    ]
)
data class StepRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val userId: String,

    val stepCount: Int,

    val date: String,

    val lastUpdatedAt: Long = System.currentTimeMillis(),

    val syncStatus: SyncStatus = SyncStatus.PENDING
)
