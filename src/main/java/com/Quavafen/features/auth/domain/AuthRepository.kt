package com.Quavafen.features.auth.domain

import com.Quavafen.core.common.Result
import com.Quavafen.core.network.dto.UserDto

/**
 * Signs in and out; a successful login or register keeps the session. Failures are returned
 * inside the Result rather than thrown.
 */
interface AuthRepository {
    suspend fun login(email: String, password: String): Result<UserDto>
    suspend fun register(name: String, email: String, password: String): Result<UserDto>
    suspend fun isLoggedIn(): Boolean
    suspend fun logout()
}
