/*
 * Runs login and register against ApiService, stores the returned session through TokenManager on
 * success, and turns every outcome into a Result instead of throwing. Logout clears the stored
 * session first and then stops StepCounterService.
 */
package com.Quavafen.features.auth.data.repository

import android.content.Context
import com.Quavafen.core.common.Result
import com.Quavafen.core.datastore.TokenManager
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.core.network.dto.AuthResponse
import com.Quavafen.core.network.dto.LoginRequest
import com.Quavafen.core.network.dto.RegisterRequest
import com.Quavafen.core.network.dto.UserDto
import com.Quavafen.features.auth.domain.AuthRepository
import com.Quavafen.features.steps.data.sensor.StepCounterService
import retrofit2.Response

class AuthRepositoryImpl(
    private val apiService: ApiService,
    private val tokenManager: TokenManager,
    private val context: Context
) : AuthRepository {

    override suspend fun login(email: String, password: String): Result<UserDto> =
        keepSession("Login failed") { apiService.login(LoginRequest(email, password)) }

    override suspend fun register(name: String, email: String, password: String): Result<UserDto> =
        keepSession("Registration failed") { apiService.register(RegisterRequest(name, email, password)) }

    /**
     * Only the presence of a token is checked, not whether the server still accepts it.
     */
    override suspend fun isLoggedIn(): Boolean = tokenManager.getToken() != null

    /** Clears the session and stops step tracking, which runs for the signed-in user. */
    override suspend fun logout() {
        tokenManager.clear()
        StepCounterService.stop(context)
    }

    /** As in ConnectionsRepositoryImpl, the server's error text and status are passed on. */
    private suspend fun keepSession(
        fallback: String,
        call: suspend () -> Response<AuthResponse>
    ): Result<UserDto> = try {
        val response = call()
        val body = response.body()
        // A 2xx with an empty body also goes to the else branch, and with no error body the
        // fallback is used, as in Error("Login failed", 200). A 401 whose body reads "Invalid
        // email or password" becomes an Error with that text and 401.
        if (response.isSuccessful && body != null) {
            tokenManager.saveSession(body)
            Result.Success(body.user)
        } else {
            Result.Error(response.errorBody()?.string() ?: fallback, response.code())
        }
    } catch (e: Exception) {
        // Exceptions from the call or from saving the session both end up here, so a failed
        // DataStore write is reported as a failed login.
        Result.Error(e.message ?: "Network error")
    }
}
