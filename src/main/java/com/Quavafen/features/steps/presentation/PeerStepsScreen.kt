/*
 * Shows one peer's step count, activity and lock status from a PeerStepsState, with buttons to
 * refresh and to go back. The lock status comes in as separate parameters, not from the state.
 */
package com.Quavafen.features.steps.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.Quavafen.features.steps.domain.model.PeerStepsState
import com.Quavafen.ui.components.LockStatusWidget

/** A peer's steps today, activity and lock status, with refresh and back. */
@Composable
fun PeerStepsScreen(
    state: PeerStepsState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    isLocked: Boolean,
    lastUnlockedAtMs: Long
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Loading wins over an error, and an error hides the peer's data; only one of the three
        // branches is drawn.
        when {
            state.isLoading -> CircularProgressIndicator()
            state.error != null -> Text(state.error, color = MaterialTheme.colorScheme.error)
            else -> {
                Text(state.peerName, style = MaterialTheme.typography.headlineMedium)
                Text("${state.stepCount}", style = MaterialTheme.typography.displayLarge)
                Text("steps today")
                // Uses HomeContent's lastActiveLabel, so a missing time shows as a dash.
                Text(if (state.isActive) "Active now" else "Last active: ${lastActiveLabel(state.lastActiveAt)}")
                // The lock widget is drawn only together with the loaded data.
                LockStatusWidget(isLocked, lastUnlockedAtMs)
            }
        }
        // Placed outside the when, so Refresh and Back stay usable while loading or after an
        // error.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRefresh) { Text("Refresh") }
            OutlinedButton(onClick = onBack) { Text("Back") }
        }
    }
}
