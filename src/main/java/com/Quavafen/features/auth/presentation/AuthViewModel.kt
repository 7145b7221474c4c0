/*
 * Holds the auth screen state and runs login, register and logout through the use cases and
 * AuthRepository. Each submit marks loading, waits for a Result, and then either replaces the
 * state with a signed-in one or stores the error. Logout resets the state first and clears the
 * stored session afterwards.
 */
package com.Quavafen.features.auth.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.Quavafen.core.common.Result
import com.Quavafen.core.network.dto.UserDto
import com.Quavafen.features.auth.domain.AuthRepository
import com.Quavafen.features.auth.domain.model.AuthState
import com.Quavafen.features.auth.domain.usecase.LoginUseCase
import com.Quavafen.features.auth.domain.usecase.RegisterUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AuthViewModel(
    private val loginUseCase: LoginUseCase,
    private val registerUseCase: RegisterUseCase,
    private val authRepository: AuthRepository
) : ViewModel() {

    // Read at once, so the nav host picks its first route from a stored session.
    private val _state = MutableStateFlow(AuthState(isLoggedIn = runBlocking { authRepository.isLoggedIn() }))
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * The email is trimmed but the password is sent as typed, so spaces in it count.
     */
    fun login(email: String, password: String) = submit { loginUseCase(email.trim(), password) }

    fun register(name: String, email: String, password: String) =
        submit { registerUseCase(name.trim(), email.trim(), password) }

    fun logout() {
        // The state switches to signed out before the session is cleared, so the screen can change
        // while the token is still stored for a moment.
        _state.value = AuthState()
        viewModelScope.launch { authRepository.logout() }
    }

    private fun submit(call: suspend () -> Result<UserDto>) {
        // A call already in flight makes a repeated tap do nothing.
        if (_state.value.isLoading) return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Success builds a fresh AuthState, so isLoading and error return to their defaults.
            when (val result = call()) {
                is Result.Success -> _state.value = AuthState(isLoggedIn = true)
                is Result.Error -> _state.update { it.copy(isLoading = false, error = result.message) }
                Result.Loading -> Unit
            }
        }
    }

    class Factory(
        private val loginUseCase: LoginUseCase,
        private val registerUseCase: RegisterUseCase,
        private val authRepository: AuthRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AuthViewModel(loginUseCase, registerUseCase, authRepository) as T
    }
}
