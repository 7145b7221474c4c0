/*
 * Draws the home screen from three StepsViewModel flows: the step state, the own lock flag and the
 * time of the last unlock. On entering composition it checks ACTIVITY_RECOGNITION and either
 * reports a grant at once or opens the system request, whose answer goes to the same callback. The
 * peer list is fetched once through the app's container. Taps and buttons are passed up through
 * the callbacks. lastActiveLabel formats the server's last-active time for this screen and for
 * PeerStepsScreen.
 */
package com.Quavafen.features.steps.presentation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.Quavafen.QuavafenApp
import com.Quavafen.core.common.Result
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.features.connections.domain.model.PeerInfo
import com.Quavafen.ui.components.LockStatusWidget
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Home: today's steps, sync and activity status, the own lock status, the peers and the actions.
 * Asks for ACTIVITY_RECOGNITION on entry and hands the answer to [onPermissionResult].
 */
@Composable
fun HomeContent(
    stepsViewModel: StepsViewModel,
    onPermissionResult: (Boolean) -> Unit,
    onSync: () -> Unit,
    onPeerClick: (PeerInfo) -> Unit,
    onNavigateToConnect: () -> Unit,
    onLogout: () -> Unit
) {
    val state by stepsViewModel.state.collectAsState()
    val ownIsLocked by stepsViewModel.ownIsLocked.collectAsState()
    val ownLastUnlockedAtMs by stepsViewModel.ownLastUnlockedAtMs.collectAsState()
    val context = LocalContext.current
    val permission = Manifest.permission.ACTIVITY_RECOGNITION
    // The RequestPermission contract answers at once, without a dialog, when the permission is
    // already held. Because of this the button below also works after a grant made elsewhere.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onPermissionResult)
    // Keyed on Unit, so the check runs once each time home enters composition rather than on every
    // recomposition; returning from another screen runs it again.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(true)
        } else {
            launcher.launch(permission)
        }
    }
    // Loaded once per entry into composition; a failed fetch leaves the list empty, and nothing
    // retries it while the screen stays open.
    val peers by produceState(emptyList<PeerInfo>()) {
        val container = (context.applicationContext as QuavafenApp).appContainer
        (container.getConnectionsUseCase() as? Result.Success)?.let { value = it.data }
    }

    // The column scrolls, so lower items such as the buttons and peers may need to be scrolled
    // into view.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("${state.todaySteps}", style = MaterialTheme.typography.displayLarge)
        Text("steps today")
        // Any status other than SYNCED reads as waiting.
        Text(if (state.syncStatus == SyncStatus.SYNCED) "Synced" else "Waiting to sync")
        Text(if (state.isActive) "Active now" else "Last active: ${lastActiveLabel(state.lastActiveAt)}")
        if (!state.sensorAvailable) {
            Text("This device has no step counter", color = MaterialTheme.colorScheme.error)
        }
        if (!state.permissionGranted) {
            // Shown while tracking is not permitted; it asks for the permission again through the
            // same launcher.
            OutlinedButton(onClick = { launcher.launch(permission) }) { Text("Allow step tracking") }
        }
        LockStatusWidget(ownIsLocked, ownLastUnlockedAtMs)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSync) { Text("Sync") }
            Button(onClick = onNavigateToConnect) { Text("Connect") }
            OutlinedButton(onClick = onLogout) { Text("Log out") }
        }
        Text("Peers", style = MaterialTheme.typography.titleMedium)
        peers.forEach { peer ->
            Text(peer.name, Modifier.fillMaxWidth().clickable { onPeerClick(peer) }.padding(vertical = 8.dp))
        }
    }
}

/** A server time (ISO-8601) as the local hour and minute; "—" when there is none. */
internal fun lastActiveLabel(iso: String?): String = iso?.let {
    // For example, an instant at 14:05 UTC shows as 16:05 in a UTC+2 zone; text that Instant.parse
    // rejects is shown unchanged.
    runCatching { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(it)) }
        .getOrDefault(it)
} ?: "—"
