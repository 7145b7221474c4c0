/*
 * Keeps the session from an auth response in a Preferences DataStore file named "session" and
 * reads its three string keys back one at a time. saveSession writes all three keys in one edit
 * and clear empties the file. Each getter reads the current snapshot and returns null when its key
 * was never written or has been cleared.
 */
package com.Quavafen.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.Quavafen.core.network.dto.AuthResponse
import kotlinx.coroutines.flow.first

/**
 * The signed-in session, kept with DataStore Preferences: the token and the user's id and
 * connection code from the auth response.
 */
class TokenManager(context: Context) {

    /**
     * DataStore permits one active instance per file in a process, so one TokenManager per process
     * is assumed.
     */
    private val dataStore = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile("session")
    }

    suspend fun getToken(): String? = read(KEY_TOKEN)

    suspend fun getUserId(): String? = read(KEY_USER_ID)

    suspend fun getConnectionCode(): String? = read(KEY_CONNECTION_CODE)

    suspend fun saveSession(auth: AuthResponse) {
        dataStore.edit {
            it[KEY_TOKEN] = auth.token
            it[KEY_USER_ID] = auth.user.id
            it[KEY_CONNECTION_CODE] = auth.user.connectionCode
        }
    }

    suspend fun clear() {
        dataStore.edit { it.clear() }
    }

    private suspend fun read(key: Preferences.Key<String>) =
        dataStore.data.first()[key]

    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_USER_ID = stringPreferencesKey("user_id")
        val KEY_CONNECTION_CODE = stringPreferencesKey("connection_code")
    }
}
