/*
 * Checks the rules of the steps repository and StepCounterService against today's Room row: the
 * stored count only rises, a rise marks the row PENDING again, a refused upload leaves it PENDING,
 * and service restarts or a reboot keep the day's total.
 */
package com.Quavafen

import com.Quavafen.core.common.Result
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.features.steps.data.sensor.StepCounterService
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepRulesTest {
    private val today = LocalDate.now().toString()
    private val dao get() = app.appContainer.database.stepRecordDao()

    /**
     * Today's row as (stepCount, syncStatus), or null when there is none.
     */
    private fun stored(userId: String) = runBlocking { dao.getRecord(userId, today) }?.let { it.stepCount to it.syncStatus }

    @Test
    fun localCountOnlyMovesUpAndAnIncreaseIsPendingAgain() = runBlocking {
        val userId = signUp("ned").id
        val repository = app.appContainer.stepsRepository
        repository.updateLocalSteps(userId, 500)
        // Syncing first makes the row SYNCED, so the lower 480 can be seen to change neither the
        // count nor the status.
        repository.syncPendingToServer()
        repository.updateLocalSteps(userId, 480)
        assertEquals(500 to SyncStatus.SYNCED, stored(userId))
        repository.updateLocalSteps(userId, 620)
        assertEquals(620 to SyncStatus.PENDING, stored(userId))
    }

    @Test
    fun refusedUploadLeavesRowPending() = runBlocking {
        val repository = app.appContainer.stepsRepository
        // "nobody" was never registered; the sync still returns Success, reporting 0 rows
        // uploaded.
        repository.updateLocalSteps("nobody", 30)
        assertEquals(Result.Success(0), repository.syncPendingToServer())
        assertEquals(30 to SyncStatus.PENDING, stored("nobody"))
    }

    @Test
    fun restartAndRebootKeepTodaysSteps() {
        val userId = signUp("ola").id
        val send = stepCounter()
        // Each run creates a fresh service, feeds it readings, waits for the stored total, then
        // destroys it, standing in for a restart.
        fun run(vararg readings: Float, expected: Int) {
            val service = Robolectric.buildService(StepCounterService::class.java).create()
            readings.forEach(send)
            waitFor { stored(userId)?.first == expected }
            service.destroy()
        }
        // 1000 is the baseline and 1100 adds 100; the next service takes 1150 as 50 more, giving
        // 150; the reading 40 is below the last, so it counts as 40 new steps, giving 190.
        run(1000f, 1100f, expected = 100)
        run(1150f, expected = 150)
        // After a reboot the counter starts again from 0.
        run(40f, expected = 190)
    }
}
