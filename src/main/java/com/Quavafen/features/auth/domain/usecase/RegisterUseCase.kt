/*
 * Forwards name, email and password unchanged to AuthRepository.register, which also keeps the
 * session when it succeeds.
 */
package com.Quavafen.features.auth.domain.usecase

import com.Quavafen.core.common.Result
import com.Quavafen.core.network.dto.UserDto
import com.Quavafen.features.auth.domain.AuthRepository

class RegisterUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(name: String, email: String, password: String): Result<UserDto> =
        authRepository.register(name, email, password)
}
