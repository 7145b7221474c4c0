/*
 * Adds the stored token to each OkHttp request.
 */
package com.Quavafen.core.network.interceptor

import com.Quavafen.core.datastore.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/** Adds `Authorization: Bearer <token>` to each request while a token is stored. */
class AuthInterceptor(private val tokenManager: TokenManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Blocks the network thread until DataStore answers. The token is read afresh for every
        // request, so a login or logout applies to the next call.
        val token = runBlocking { tokenManager.getToken() }
        val request = if (token == null) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        return chain.proceed(request)
    }
}
