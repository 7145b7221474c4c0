/*
 * Groups a name, email and password into one registration payload.
 */
package com.Quavafen.core.network.dto

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String
)
