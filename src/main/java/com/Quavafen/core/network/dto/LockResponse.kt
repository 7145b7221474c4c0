/*
 * Holds one success flag, so data-class equality compares only that Boolean.
 */
package com.Quavafen.core.network.dto

data class LockResponse(val success: Boolean)
