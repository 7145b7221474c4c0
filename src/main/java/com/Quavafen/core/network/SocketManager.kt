/*
 * Opens a single Socket.IO connection that authenticates with the token and turns the server's
 * "peer_unlocked" and "peer_locked" messages into PeerUnlockEvent and PeerLockEvent on
 * ActivityEventBus. connect() builds the options, replaces any earlier socket, registers the
 * listeners and then starts the connection; disconnect() closes the socket and drops it. Each
 * event is emitted from a coroutine on an IO scope, so the socket callback returns without waiting
 * for the bus.
 */
package com.Quavafen.core.network

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.Quavafen.core.common.ActivityEventBus
import com.Quavafen.core.common.PeerLockEvent
import com.Quavafen.core.common.PeerUnlockEvent
import org.json.JSONObject

class SocketManager(
    private val baseUrl: String,
    private val token: String
) {
    private var socket: Socket? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    fun connect() {
        Log.d(TAG, "connect() called with baseUrl=$baseUrl")

        // Only a socket that is already connected ends the call early, so calling connect() twice
        // while connected keeps the first socket and its listeners.
        if (socket?.connected() == true) return

        try {
            // Reconnection is enabled with effectively unlimited attempts and a 3000 ms delay, so
            // the client keeps retrying after a drop without connect() being called again.
            val options = IO.Options.builder()
                .setAuth(mapOf("token" to token))
                .setReconnection(true)
                .setReconnectionAttempts(Int.MAX_VALUE)
                .setReconnectionDelay(3000)
                .build()

            // A socket that is still connecting or reconnecting is closed before it is replaced.
            socket?.disconnect()
            socket = IO.socket(baseUrl, options)

            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
            }

            socket?.on(Socket.EVENT_DISCONNECT) { args ->
                Log.d(TAG, "Socket disconnected: ${args.firstOrNull()}")
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.e(TAG, "Socket connect error: ${args.firstOrNull()}")
            }

            socket?.on("peer_unlocked") { args ->
                try {
                    val json = args[0] as JSONObject
                    val userId = json.getString("userId")
                    // A missing userId or unlockedAt, or an unlockedAt that is not an ISO-8601
                    // instant, throws here; the catch below logs it and no event is emitted.
                    val unlockedAt = Instant.parse(json.getString("unlockedAt")).toEpochMilli()
                    scope.launch { ActivityEventBus.emit(PeerUnlockEvent(userId, unlockedAt)) }
                } catch (e: Exception) {
                    Log.e(TAG, "peer_unlocked parse error: ${e.message}")
                }
            }

            socket?.on("peer_locked") { args ->
                try {
                    val json = args[0] as JSONObject
                    val userId = json.getString("userId")
                    // optString gives an empty string when the field is absent, and takeIf turns
                    // that into null, so the event carries a null time instead of failing. A
                    // malformed value still throws in Instant.parse.
                    val lockedAtStr = json.optString("lockedAt").takeIf { it.isNotEmpty() }
                    val lockedAt = lockedAtStr?.let { Instant.parse(it).toEpochMilli() }
                    scope.launch { ActivityEventBus.emit(PeerLockEvent(userId, lockedAt)) }
                } catch (e: Exception) {
                    Log.e(TAG, "peer_locked parse error: ${e.message}")
                }
            }

            // Listeners are registered before connecting, so events that arrive right after the
            // handshake are not lost.
            socket?.connect()

        } catch (e: Exception) {
            // Failures such as IO.socket rejecting the URL are only logged, and connect() returns
            // normally.
            Log.e(TAG, "Socket init error: ${e.message}")
        }
    }

    fun disconnect() {
        socket?.disconnect()
        // Clearing the reference makes the next connect() build a new socket.
        socket = null
    }

    companion object {
        private const val TAG = "SocketManager"
    }
}
