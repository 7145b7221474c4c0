/*
 * Wraps content in MaterialTheme with its default colour scheme, typography and shapes.
 */
package com.Quavafen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun QuavafenTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
