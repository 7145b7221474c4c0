/*
 * Holds the screen state for one peer's step count and lock status. Construction starts a one-shot
 * step load, a one-shot activity fetch, two event-bus collectors filtered to this peer and a
 * 15-second activity poll. Step refresh every 5 seconds starts only once startAutoRefresh is
 * called. The lock flag and last-unlock label are written from the fetch, the poll and bus events.
 * applyTimestamp keeps only the newest time, so an older source cannot overwrite a newer one, and
 * every loop ends when viewModelScope is cancelled.
 */
package com.Quavafen.features.steps.presentation

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.Quavafen.core.common.ActivityEventBus
import com.Quavafen.core.common.Result
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.features.steps.domain.model.PeerStepsState
import com.Quavafen.features.steps.domain.usecase.GetPeerStepsUseCase
import java.time.Instant
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PeerStepsViewModel(
    private val getPeerStepsUseCase: GetPeerStepsUseCase,
    private val apiService: ApiService,
    private val peerId: String,
) : ViewModel() {

    /**
     * Starts locked, so the peer shows as locked until a source says otherwise; request failures
     * also set it back to true.
     */
    private val _isLocked = MutableStateFlow(true)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()

    /**
     * Newest timestamp accepted so far; starting at 0 lets the first real value pass the check in
     * applyTimestamp.
     */
    private val _lastUnlockedAtMs = MutableStateFlow(0L)
    val lastUnlockedAtMs: StateFlow<Long> = _lastUnlockedAtMs.asStateFlow()

    /**
     * The label is formatted only when a timestamp is applied, so "Just now" stays as it is until
     * a newer timestamp arrives.
     */
    private val _peerLastUnlocked = MutableStateFlow("—")
    val peerLastUnlocked: StateFlow<String> = _peerLastUnlocked.asStateFlow()

    private val _state = MutableStateFlow(PeerStepsState(isLoading = true))
    val state: StateFlow<PeerStepsState> = _state.asStateFlow()

    /**
     * refreshStarted stops startAutoRefresh from launching a second loop; isInitialLoad is cleared
     * on the first success, after which errors are dropped and the loading flag is not set again.
     */
    private var refreshStarted = false
    private var isInitialLoad = true


    init {
        loadPeerSteps()
        fetchPeerActivity()
        listenForWebSocketEvents()
        startActivityPolling()
    }
    private fun fetchPeerActivity() {
        viewModelScope.launch {
            try {
                val response = apiService.getPeerActivity(peerId)
                Log.d("PeerLock", "code=${response.code()} body=${response.body()}")
                if (response.isSuccessful) {
                    response.body()?.let { activity ->
                        Log.d("PeerLock", "isLocked=${activity.isLocked} unlockedAt=${activity.unlockedAt}")
                        // An offline peer is always shown as locked
                        _isLocked.value = if (!activity.isOnline) true else activity.isLocked
                        activity.unlockedAt?.let {
                            // Instant.parse needs an ISO-8601 instant; a malformed string throws
                            // and falls into the catch, which marks the peer locked.
                            applyTimestamp(Instant.parse(it).toEpochMilli())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("PeerLock", "fetchPeerActivity failed: ${e.message}")
                _isLocked.value = true
            }
        }
    }

    private fun listenForWebSocketEvents() {
        viewModelScope.launch {
            // Bus events for other users are filtered out, so this model reacts only to its own
            // peer.
            ActivityEventBus.peerUnlocked
                .filter { it.userId == peerId }
                .collect { event ->
                    _isLocked.value = false
                    applyTimestamp(event.unlockedAtMs)
                }
        }
        viewModelScope.launch {
            ActivityEventBus.peerLocked
                .filter { it.userId == peerId }
                .collect { event ->
                    _isLocked.value = true
                    // Lock times also feed lastUnlockedAtMs; a lock event with no time leaves the
                    // label unchanged.
                    event.lockedAtMs?.let { applyTimestamp(it) }
                }
        }
    }

    private fun startActivityPolling() {
        viewModelScope.launch {
            while (true) {
                // The delay comes before the request because init has already fetched once, so the
                // first poll runs 15 s after construction.
                delay(15_000)
                try {
                    val response = apiService.getPeerActivity(peerId)
                    if (response.isSuccessful) {
                        response.body()?.let { activity ->
                            _isLocked.value = if (!activity.isOnline) true else activity.isLocked
                            activity.unlockedAt?.let {
                                applyTimestamp(Instant.parse(it).toEpochMilli())
                            }
                        }
                    }
                } catch (e: Exception) {
                    _isLocked.value = true
                }
            }
        }
    }

    fun loadPeerSteps() {
        viewModelScope.launch {
            // Background refreshes skip the loading flag, so the screen does not flash a spinner
            // every 5 s.
            if (isInitialLoad) {
                _state.update { it.copy(isLoading = true, error = null) }
            }
            when (val result = getPeerStepsUseCase(peerId)) {
                is Result.Success -> {
                    isInitialLoad = false
                    _state.update {
                        it.copy(
                            isLoading = false,
                            peerName = result.data.userName,
                            stepCount = result.data.stepCount,
                            error = null,
                            isActive = result.data.isActive,
                            lastActiveAt = result.data.lastActiveAt,
                        )
                    }
                }
                is Result.Error -> {
                    // After one success, later errors are ignored and the last good data stays
                    // shown.
                    if (isInitialLoad) {
                        _state.update { it.copy(isLoading = false, error = result.message) }
                    }
                }
                Result.Loading -> Unit
            }
        }
    }

    fun startAutoRefresh() {
        if (refreshStarted) return
        refreshStarted = true
        viewModelScope.launch {
            while (true) {
                // Each tick launches a new coroutine through loadPeerSteps without waiting for it,
                // so slow responses can overlap.
                delay(5_000)
                loadPeerSteps()
            }
        }
    }

    private fun applyTimestamp(ms: Long) {
        // Equal times pass too and are re-formatted; with 1000 stored, 900 is ignored and 1200 is
        // applied.
        if (ms >= _lastUnlockedAtMs.value) {
            _lastUnlockedAtMs.value = ms
            _peerLastUnlocked.value = formatUnlockTime(ms)
        }
    }

    private fun formatUnlockTime(ms: Long): String {
        // Example: a time 7,200,000 ms ago gives 7200 s, which gives "2h ago"; 90 s gives "1m
        // ago". A future time makes diffSec negative, which gives "Just now".
        val diffSec = (System.currentTimeMillis() - ms) / 1000
        return when {
            diffSec < 60 -> "Just now"
            diffSec < 3600 -> "${diffSec / 60}m ago"
            diffSec < 86400 -> "${diffSec / 3600}h ago"
            else -> "${diffSec / 86400}d ago"
        }
    }

    /**
     * Carries peerId in, so each created model is bound to a single peer.
     */
    class Factory(
        private val getPeerStepsUseCase: GetPeerStepsUseCase,
        private val apiService: ApiService,
        private val peerId: String,
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a PeerStepsViewModel whatever modelClass is asked for; the cast to T
            // is unchecked.
            @Suppress("UNCHECKED_CAST")
            return PeerStepsViewModel(
                getPeerStepsUseCase = getPeerStepsUseCase,
                apiService = apiService,
                peerId = peerId,
            ) as T
        }
    }
}
