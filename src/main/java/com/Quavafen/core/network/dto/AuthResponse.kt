/*
 * Pairs a token string with a UserDto; neither field may be null.
 */
package com.Quavafen.core.network.dto

data class AuthResponse(val token: String, val user: UserDto)
