/*
 * Shows the user's own connection code, a field for a peer's code and the list of connections, all
 * taken from ConnectViewModel's state. Connect hands the typed code to the view model. The outcome
 * comes back through the state as an error, the "Connected" note or a reloaded list.
 */
package com.Quavafen.features.connections.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** My code to share, a peer's code to connect with, and my connections. */
@Composable
fun ConnectScreen(viewModel: ConnectViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        // Reads "My code: " with nothing after it until the stored code has been loaded.
        Text("My code: ${state.myConnectionCode}", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Peer's code") }, singleLine = true)
        // Disabled while a connect is running; a blank code is dropped by the view model without
        // any feedback.
        Button(onClick = { viewModel.connect(code) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Connect")
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Stays shown until the next connect attempt resets it.
        if (state.connectSuccess) Text("Connected")
        Text("My connections", style = MaterialTheme.typography.titleMedium)
        LazyColumn {
            // Keying rows by peer id keeps each row tied to its peer when the list is reloaded.
            items(state.connections, key = { it.id }) { peer -> Text(peer.name, Modifier.padding(vertical = 8.dp)) }
        }
    }
}
