/*
 * Room database for step records and pending lock events at schema version 3 without an exported
 * schema, handing out one DAO per table.
 */
package com.Quavafen.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.Quavafen.core.database.dao.StepRecordDao
import com.Quavafen.core.database.entity.StepRecordEntity

@Database(
    entities     = [StepRecordEntity::class, PendingLockEvent::class],
    version      = 3,
    exportSchema = false
)
abstract class QuavafenDatabase : RoomDatabase() {
    abstract fun stepRecordDao(): StepRecordDao
    abstract fun pendingLockEventDao(): PendingLockEventDao
}
