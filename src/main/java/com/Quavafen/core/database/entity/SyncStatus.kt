package com.Quavafen.core.database.entity

/**
 * Trạng thái đồng bộ
 */
enum class SyncStatus {
    /**
     * Room stores these by name, so renaming one orphans existing rows.
     */
    SYNCED,
    PENDING
}
