package com.Quavafen.navigation

import androidx.navigation.NavHostController

class ConnectNavigateAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Must match the route string registered in QuavafenNavHost.
        navController.navigate("connect")
    }
}
