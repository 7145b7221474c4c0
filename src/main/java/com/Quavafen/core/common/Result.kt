/*
 * Sealed outcome: Success carries data, Error a message and optional code.
 */
package com.Quavafen.core.common

/**
 * 统一的操作结果密封类。
 */
sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val message: String, val code: Int? = null) : Result<Nothing>()
    data object Loading : Result<Nothing>()
}
