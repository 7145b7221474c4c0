/*
 * Robolectric tests of step tracking end to end: sensor readings through StepCounterService into
 * the Room table, the backend and the notification; the boot broadcast starting the service only
 * once a session is stored; and the pending lock event queue's order and cleanup.
 */
package com.Quavafen

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.Quavafen.core.database.LockEventType
import com.Quavafen.core.database.PendingLockEvent
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.features.steps.data.sensor.StepCounterService
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepTrackingTest {

    @Test
    fun sensorReadingsBecomeTodaysCountAndSyncWithActiveFlag() {
        signUp("eve")
        val send = stepCounter()
        val service = Robolectric.buildService(StepCounterService::class.java).create()
        // 12000 is the first reading and serves as the baseline, so 12350 means 350 steps.
        listOf(12000f, 12350f).forEach(send)
        val dao = app.appContainer.database.stepRecordDao()
        // Waiting for a SYNCED row with 350 ensures the upload finished before the backend is
        // asked for the count.
        waitFor { runBlocking { dao.getRecordsByStatus(SyncStatus.SYNCED) }.any { it.stepCount == 350 } }
        val mine = runBlocking { app.appContainer.apiService.getMySteps(LocalDate.now().toString()) }.body()!!
        assertEquals(350, mine.stepCount)
        assertTrue(mine.isActive)
        // The notification is looked up by the service's own ID and must show the same count.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(StepCounterService.NOTIFICATION_ID)
        assertEquals("350 steps today", shadowOf(notification).contentText)
        service.destroy()
    }

    @Test
    fun bootStartsTrackingOnlyWithStoredSession() {
        // Without a stored session the boot broadcast must start nothing; idling the main looper
        // lets the receiver run first.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        signUp("fay")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(StepCounterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun pendingLockEventsListOldestFirstAndSyncedOnesAreDeleted() = runBlocking {
        val database = app.appContainer.database
        val dao = database.pendingLockEventDao()
        // Inserted newest first, so the expected list shows getUnsynced sorts by occurredAt
        // ascending; insert returns the row id.
        val late = dao.insert(PendingLockEvent(eventType = LockEventType.LOCK, occurredAt = 2_000))
        val early = dao.insert(PendingLockEvent(eventType = LockEventType.UNLOCK, occurredAt = 1_000))
        assertEquals(listOf(early to LockEventType.UNLOCK, late to LockEventType.LOCK), dao.getUnsynced().map { it.id to it.eventType })
        dao.markSynced(early)
        assertEquals(listOf(late), dao.getUnsynced().map { it.id })
        dao.deleteAllSynced()
        // A raw query checks the table itself: only the unsynced late row may remain.
        database.openHelper.readableDatabase.query("SELECT id FROM pending_lock_events").use {
            assertEquals(1, it.count)
        }
    }
}
