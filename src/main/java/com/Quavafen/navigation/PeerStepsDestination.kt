/*
 * Shows the steps screen for one peer, named by the peerId navigation argument. It builds a
 * PeerStepsViewModel from container services, collects its state, lock flag and last-unlock time,
 * starts auto refresh once, and passes these to PeerStepsScreen with reload and back callbacks.
 */
package com.Quavafen.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.Quavafen.AppContainer
import com.Quavafen.features.steps.presentation.PeerStepsScreen
import com.Quavafen.features.steps.presentation.PeerStepsViewModel
import androidx.compose.runtime.collectAsState

@Composable
fun AnimatedContentScope.PeerStepsDestination(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController
) {
    // Without a peerId argument, nothing is rendered.
    val peerId = backStackEntry.arguments?.getString("peerId") ?: return

    // The factory runs only if no PeerStepsViewModel exists yet in the current store owner, so
    // peerId is fixed when the model is first created.
    val peerStepsViewModel: PeerStepsViewModel = viewModel(
        factory = PeerStepsViewModel.Factory(
            container.getPeerStepsUseCase,
            container.apiService,
            peerId
        )
    )

    val state by peerStepsViewModel.state.collectAsState()
    val isLocked by peerStepsViewModel.isLocked.collectAsState()
    val lastUnlockedAtMs by peerStepsViewModel.lastUnlockedAtMs.collectAsState()

    // Start observing peer steps
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per composition entry, not on every recomposition.
        peerStepsViewModel.startAutoRefresh()
    }

    PeerStepsScreen(
        state,
        { peerStepsViewModel.loadPeerSteps() },
        { navController.popBackStack() },
        isLocked,
        lastUnlockedAtMs
    )
}
