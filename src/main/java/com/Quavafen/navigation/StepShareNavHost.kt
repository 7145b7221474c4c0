/*
 * Builds the app's navigation graph from the use cases held in the application's container. One
 * auth view model is created above the graph and shared. Its login flag picks the start
 * destination and drives a jump to home after login. Every other destination builds its own view
 * model through a factory. The home screen gets small callback objects that wrap its view model,
 * the auth view model or the nav controller.
 */
package com.Quavafen.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.Quavafen.QuavafenApp
import com.Quavafen.features.auth.presentation.AuthScreen
import com.Quavafen.features.auth.presentation.AuthViewModel
import com.Quavafen.features.connections.presentation.ConnectScreen
import com.Quavafen.features.connections.presentation.ConnectViewModel
import com.Quavafen.features.steps.presentation.HomeContent
import com.Quavafen.features.steps.presentation.StepsViewModel

@Composable
fun QuavafenNavHost() {
    // Used both to reach the container and as the application passed to the steps factory.
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not QuavafenApp.
    val appContainer = (context.applicationContext as QuavafenApp).appContainer
    val navController = rememberNavController()

    // Create auth ViewModel (shared across screens)
    val authViewModelFactory = AuthViewModel.Factory(
        loginUseCase = appContainer.loginUseCase,
        registerUseCase = appContainer.registerUseCase,
        authRepository = appContainer.authRepository
    )
    // Created outside the NavHost, so it is scoped to the enclosing owner rather than to a back
    // stack entry. The auth and home destinations therefore get the same instance.
    val authViewModel: AuthViewModel = viewModel(factory = authViewModelFactory)

    // Each new state emission recomposes this function, which re-reads isLoggedIn for both the
    // effect key and the start destination.
    val authState by authViewModel.state.collectAsState()

    // Navigate based on auth state
    LaunchedEffect(authState.isLoggedIn) {
        if (authState.isLoggedIn) {
            navController.navigate("home") {
                // Removes the auth entry itself, so Back from home does not return to the login
                // screen.
                popUpTo("auth") { inclusive = true }
            }
        }
    }

    val startDestination = if (authState.isLoggedIn) "home" else "auth"

    NavHost(navController = navController, startDestination = startDestination) {

        // ─── Auth Screen ───────────────────────────────────────
        composable("auth") {
            AuthScreen(viewModel = authViewModel)
        }

        // ─── Home Screen ───────────────────────────────────────
        composable("home") {
            val stepsViewModelFactory = StepsViewModel.Factory(
                application = context.applicationContext as QuavafenApp,
                observeTodayStepsUseCase = appContainer.observeTodayStepsUseCase,
                tokenManager = appContainer.tokenManager
            )
            // Called inside the destination, so this view model is scoped to the home back stack
            // entry and lives as long as that entry does.
            val stepsViewModel: StepsViewModel = viewModel(factory = stepsViewModelFactory)

            HomeContent(
                stepsViewModel = stepsViewModel,
                onPermissionResult = StepsPermissionCallback(stepsViewModel),
                onSync = StepsSyncAction(stepsViewModel),
                onPeerClick = PeerSelectedAction(navController),
                onNavigateToConnect = ConnectNavigateAction(navController),
                onLogout = LogoutAction(authViewModel, navController)
            )
        }

        // ─── Connect (Add Peer) Screen ─────────────────────────
        composable("connect") {
            val connectFactory = ConnectViewModel.Factory(
                connectUseCase = appContainer.connectUseCase,
                getConnectionsUseCase = appContainer.getConnectionsUseCase,
                tokenManager = appContainer.tokenManager
            )
            // Scoped to the connect entry and cleared once that entry is popped.
            val connectViewModel: ConnectViewModel = viewModel(factory = connectFactory)

            ConnectScreen(
                viewModel = connectViewModel,
                onBack = { navController.popBackStack() }
            )
        }

        // ─── Peer Steps Screen ─────────────────────────────────
        composable(
            route = "peer_steps/{peerId}",
            arguments = listOf(navArgument("peerId") { type = NavType.StringType })
        ) { backStackEntry ->
            // One view model per peer_steps entry. Opening another peer pushes a new entry with its
            // own view model.
            PeerStepsDestination(backStackEntry, appContainer, navController)
        }
    }
}
