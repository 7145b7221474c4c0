/*
 * Runs home against a user signed in during @Before. It covers the step count and sync status, the
 * permission flow, a sync through WorkManager, lock and unlock broadcasts, and opening a peer.
 * Each test sets up local rows, server data or system shadows before launchHome, then waits on
 * screen texts or server answers.
 */
package com.Quavafen

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.core.network.dto.CreateConnectionRequest
import com.Quavafen.features.steps.data.SyncWorker
import com.Quavafen.features.steps.data.sensor.StepCounterService
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var userId: String

    @Before
    fun signedIn() {
        userId = signUp("gus").id
    }

    private fun launchHome(): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.awaitText("steps today")
        return activity
    }

    @Test
    fun showsTodaysCountSyncStatusActiveForTenSecondsAndNoSensorNote() {
        // Stored before launch, so home opens on a local, unsynced row of 120.
        runBlocking { app.appContainer.stepsRepository.updateLocalSteps(userId, 120) }
        launchHome()
        rule.awaitText("120")
        rule.onNodeWithText("Waiting to sync").assertExists()
        // The test expects the Robolectric device to report no step counter.
        rule.onNodeWithText("This device has no step counter").assertExists()
        runBlocking { app.appContainer.stepsRepository.syncPendingToServer() }
        rule.awaitText("Synced")
        rule.onNodeWithText("Active now").assertExists()
        // Advances the main looper past ten seconds; after that, the active label should give way
        // to "Last active:".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        rule.awaitText("Last active:", substring = true)
    }

    @Test
    fun refusalKeepsTrackingOffAndGrantStartsServiceAndPeriodicSync() {
        val activity = launchHome()
        // The first launch has no grant, so home asked for exactly this one permission and no
        // answer came back.
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // With the grant in place, RequestPermission answers true at once, so the tap reports a
        // grant without a dialog.
        rule.onNodeWithText("Allow step tracking").performScrollTo().performClick()
        rule.onNodeWithText("Allow step tracking").assertDoesNotExist()
        // The test expects the grant to start StepCounterService and to enqueue the unique
        // periodic work step_sync_periodic.
        assertEquals(StepCounterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("step_sync_periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
    }

    @Test
    fun syncButtonUploadsPendingRowThroughWorker() {
        // Replaces WorkManager for this test with one whose work runs synchronously and whose
        // constraints the test can drive.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        runBlocking { app.appContainer.stepsRepository.updateLocalSteps(userId, 42) }
        launchHome()
        rule.onNodeWithText("Sync").performScrollTo().performClick()
        // WorkManager tags each request with its worker's class name, so this finds the work the
        // Sync button enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get().single()
        // The work stays enqueued until its constraints are reported met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        val dao = app.appContainer.database.stepRecordDao()
        assertEquals(42, runBlocking { dao.getRecordsByStatus(SyncStatus.SYNCED) }.single().stepCount)
        assertEquals(42, runBlocking { app.appContainer.apiService.getMySteps(LocalDate.now().toString()) }.body()!!.stepCount)
    }

    @Test
    fun unlockThenLockReachServerAndTurnTheWidget() {
        // Starting locked gives the later unlock broadcast a change to report.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        launchHome()
        // The test relies on this service instance to react to the broadcasts below; it is
        // destroyed at the end.
        val service = Robolectric.buildService(StepCounterService::class.java).create()
        val api = app.appContainer.apiService
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        waitFor { runBlocking { api.getMyActivity() }.body()?.isLocked == false }
        // The widget is expected to read "Unlocked" after an unlock and to show a "Last Unlocked"
        // line after the lock.
        rule.awaitText("Unlocked")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { runBlocking { api.getMyActivity() }.body()?.isLocked == true }
        rule.awaitText("Last Unlocked", substring = true)
        service.destroy()
    }

    @Test
    fun listsConnectionsAndTapOpensPeerScreen() {
        val peer = OtherUser("hal")
        // The peer creates the connection with this user's code, so it exists on the server before
        // home loads its peer list.
        val myCode = runBlocking { app.appContainer.tokenManager.getConnectionCode() }!!
        runBlocking { peer.api.createConnection(CreateConnectionRequest(myCode)) }
        launchHome()
        rule.awaitText("hal")
        rule.onNodeWithText("hal").performScrollTo().performClick()
        rule.awaitText("Refresh")
        rule.onNodeWithText("hal").assertExists()
        // The missing Log out button confirms that the peer screen has replaced home.
        rule.onNodeWithText("Log out").assertDoesNotExist()
    }
}
