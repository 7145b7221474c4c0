package com.Quavafen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.Quavafen.navigation.QuavafenNavHost
import com.Quavafen.ui.theme.QuavafenTheme

/**
 * Main activity content: the nav host, inside a full-size background surface,
 * inside the app theme.
 */
internal object ComposableSingletons {
    internal val navHostContent: @Composable () -> Unit = {
        QuavafenNavHost()
    }

    internal val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = navHostContent
        )
    }

    /**
     * This is the outermost layer: the theme wraps the surface, which wraps the nav host, so the
     * surface reads MaterialTheme.colorScheme inside QuavafenTheme.
     */
    internal val appContent: @Composable () -> Unit = {
        QuavafenTheme(content = surfaceContent)
    }
}
