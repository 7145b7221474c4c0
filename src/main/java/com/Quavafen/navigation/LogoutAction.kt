/*
 * Logs out through the auth view model, then navigates to the auth route, popping the back stack
 * up to destination id 0 inclusive.
 */
package com.Quavafen.navigation

import androidx.navigation.NavHostController
import com.Quavafen.features.auth.presentation.AuthViewModel

class LogoutAction(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        authViewModel.logout()
        navController.navigate("auth") {
            popUpTo(0) { inclusive = true }
        }
    }
}
