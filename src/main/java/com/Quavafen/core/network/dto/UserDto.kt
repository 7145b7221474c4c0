/*
 * Describes a user by id, name, email, connection code and sharing flag, none of them nullable.
 */
package com.Quavafen.core.network.dto

data class UserDto(
    val id: String,
    val name: String,
    val email: String,
    val connectionCode: String,
    val sharingEnabled: Boolean
)
