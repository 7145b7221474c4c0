/*
 * Backs the connect screen. On creation it loads the user's own connection code from TokenManager
 * and the connections list in two separate coroutines. connect sends a trimmed code and marks
 * loading; on success it sets the connected flag and reloads the list so the new peer appears.
 */
package com.Quavafen.features.connections.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.Quavafen.core.common.Result
import com.Quavafen.core.datastore.TokenManager
import com.Quavafen.features.connections.domain.model.ConnectionsState
import com.Quavafen.features.connections.domain.usecase.ConnectUseCase
import com.Quavafen.features.connections.domain.usecase.GetConnectionsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConnectViewModel(
    private val connectUseCase: ConnectUseCase,
    private val getConnectionsUseCase: GetConnectionsUseCase,
    private val tokenManager: TokenManager
) : ViewModel() {

    private val _state = MutableStateFlow(ConnectionsState())
    val state: StateFlow<ConnectionsState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A missing code becomes the empty string, so the screen never shows null.
            _state.update { it.copy(myConnectionCode = tokenManager.getConnectionCode().orEmpty()) }
        }
        loadConnections()
    }

    fun loadConnections() {
        viewModelScope.launch {
            // A failed load only sets the error and keeps the previous list; a later successful
            // load does not clear that error.
            when (val result = getConnectionsUseCase()) {
                is Result.Success -> _state.update { it.copy(connections = result.data) }
                is Result.Error -> _state.update { it.copy(error = result.message) }
                Result.Loading -> Unit
            }
        }
    }

    fun connect(code: String) {
        // Blank input returns before any state change, so an earlier error or success note stays.
        if (code.isBlank()) return
        // Resetting the previous outcome first means a failure after an earlier success no longer
        // shows "Connected".
        _state.update { it.copy(isLoading = true, error = null, connectSuccess = false) }
        viewModelScope.launch {
            // Only surrounding whitespace is removed: " ab12 " is sent as "ab12", and its letter
            // case is left as typed.
            when (val result = connectUseCase(code.trim())) {
                is Result.Success -> {
                    _state.update { it.copy(isLoading = false, connectSuccess = true) }
                    loadConnections()
                }
                is Result.Error -> _state.update { it.copy(isLoading = false, error = result.message) }
                Result.Loading -> Unit
            }
        }
    }

    class Factory(
        private val connectUseCase: ConnectUseCase,
        private val getConnectionsUseCase: GetConnectionsUseCase,
        private val tokenManager: TokenManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ConnectViewModel(connectUseCase, getConnectionsUseCase, tokenManager) as T
    }
}
