/*
 * Body of the login call; AuthRepositoryImpl builds it from the entered email and password.
 */
package com.Quavafen.core.network.dto

data class LoginRequest(
    val email: String,
    val password: String
)
