/*
 * Robolectric tests of the peer-steps screen and its view model. The UI test signs up on this
 * device, then creates a second user straight through the backend API; that user links by this
 * user's connection code and posts step counts and lock events, and the test waits for the screen
 * text to follow each change. The other two tests build PeerStepsViewModel through its Factory
 * from the app container and read its state flows without any UI.
 */
package com.Quavafen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.Quavafen.core.common.ActivityEventBus
import com.Quavafen.core.common.PeerLockEvent
import com.Quavafen.core.common.PeerUnlockEvent
import com.Quavafen.core.network.dto.CreateConnectionRequest
import com.Quavafen.core.network.dto.LockEventRequest
import com.Quavafen.core.network.dto.SyncStepsRequest
import com.Quavafen.features.steps.data.sensor.StepCounterService
import com.Quavafen.features.steps.presentation.PeerStepsViewModel
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeerStepsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * ISO date such as "2024-05-01", used as the day for every step upload in this class.
     */
    private val today = LocalDate.now().toString()

    @Test
    fun showsPeerStepsRefreshesAndFollowsLiveLockEvents() {
        // Signing up first leaves a session on this device, so MainActivity opens signed in; its
        // connection code is what the peer connects with.
        val me = signUp("kim")
        val peer = OtherUser("lee")
        runBlocking {
            peer.api.createConnection(CreateConnectionRequest(me.connectionCode))
            peer.api.syncSteps(SyncStepsRequest(500, today))
        }
        // The service is created here and only destroyed after the last assertion, so it runs for
        // the whole scenario.
        val service = Robolectric.buildService(StepCounterService::class.java).create()
        ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("lee")
        // Scrolling first lets the click reach the peer row even when it sits below the visible
        // part of the list.
        rule.onNodeWithText("lee").performScrollTo().performClick()
        rule.awaitText("500")

        runBlocking { peer.api.syncSteps(SyncStepsRequest(800, today, isActive = true)) }
        // The 800 exists only on the backend, so the screen can show it only after fetching again;
        // advancing the main looper five seconds lets delayed work of up to that length run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rule.awaitText("800")
        rule.onNodeWithText("Active now").assertExists()

        runBlocking { peer.api.reportUnlock(LockEventRequest(System.currentTimeMillis())) }
        rule.awaitText("Unlocked")
        runBlocking { peer.api.reportLock(LockEventRequest(System.currentTimeMillis())) }
        // substring = true matches a node whose text holds the phrase plus more.
        rule.awaitText("Last Unlocked", substring = true)

        rule.onNodeWithText("Back").performClick()
        rule.awaitText("steps today")
        service.destroy()
    }

    @Test
    fun unknownPeerShowsError() {
        signUp("max")
        val container = app.appContainer
        // "no-such-user" is an id the backend does not know, so loading is expected to end with an
        // error.
        val viewModel = PeerStepsViewModel.Factory(container.getPeerStepsUseCase, container.apiService, "no-such-user")
            .create(PeerStepsViewModel::class.java)
        // waitFor keeps running the main looper, which lets the view model's coroutines finish
        // loading.
        waitFor { !viewModel.state.value.isLoading }
        assertEquals("Could not load steps", viewModel.state.value.error)
    }

    @Test
    fun staleLockTimeNeverMovesLastUnlockBack() = runBlocking {
        val container = app.appContainer
        val viewModel = PeerStepsViewModel.Factory(container.getPeerStepsUseCase, container.apiService, "peer-x")
            .create(PeerStepsViewModel::class.java)
        // Unlock at 2,000,000 ms, then a lock stamped earlier at 1,000,000 ms: the view model must
        // become locked yet keep lastUnlockedAtMs at 2,000,000.
        ActivityEventBus.emit(PeerUnlockEvent("peer-x", 2_000_000))
        ActivityEventBus.emit(PeerLockEvent("peer-x", 1_000_000))
        waitFor { viewModel.isLocked.value }
        assertEquals(2_000_000L, viewModel.lastUnlockedAtMs.value)
    }
}
