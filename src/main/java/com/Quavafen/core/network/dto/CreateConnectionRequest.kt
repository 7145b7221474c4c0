/*
 * Wraps one non-null connectionCode string in an immutable data class.
 */
package com.Quavafen.core.network.dto

data class CreateConnectionRequest(
    val connectionCode: String
)
