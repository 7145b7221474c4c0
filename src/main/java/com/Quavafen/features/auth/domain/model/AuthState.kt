package com.Quavafen.features.auth.domain.model

/**
 * The defaults describe a signed-out, idle screen.
 */
data class AuthState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val error: String? = null
)
