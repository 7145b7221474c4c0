/*
 * Declares the app's REST endpoints for Retrofit: login and register, peer connections, activity
 * heartbeat and lock or unlock reports, and daily step counts. Each call is a suspend function
 * that returns a Retrofit Response, so callers check the status code and body themselves. Paths
 * are relative and resolve against the Retrofit base URL. Lock and unlock each have two overloads
 * that share one path but send different body types.
 */
package com.Quavafen.core.network.api

import com.Quavafen.core.network.dto.ActivityEventRequest
import com.Quavafen.core.network.dto.AuthResponse
import com.Quavafen.core.network.dto.ConnectionResponse
import com.Quavafen.core.network.dto.CreateConnectionRequest
import com.Quavafen.core.network.dto.LockEventRequest
import com.Quavafen.core.network.dto.LockResponse
import com.Quavafen.core.network.dto.LoginRequest
import com.Quavafen.core.network.dto.MyStepsResponse
import com.Quavafen.core.network.dto.OwnActivityResponse
import com.Quavafen.core.network.dto.PeerActivityResponse
import com.Quavafen.core.network.dto.PeerStepsResponse
import com.Quavafen.core.network.dto.RegisterRequest
import com.Quavafen.core.network.dto.SyncStepsRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    @GET("connections")
    suspend fun getConnections(): Response<List<ConnectionResponse>>

    @POST("connections")
    suspend fun createConnection(@Body body: CreateConnectionRequest): Response<ConnectionResponse>

    @GET("activity/me")
    suspend fun getMyActivity(): Response<OwnActivityResponse>

    @GET("activity/peer/{userId}")
    suspend fun getPeerActivity(@Path("userId") userId: String): Response<PeerActivityResponse>

    /**
     * The date goes out as a ?date= query parameter.
     */
    @GET("steps/me")
    suspend fun getMySteps(@Query("date") date: String): Response<MyStepsResponse>

    /**
     * userId fills the {userId} path segment, and date is sent as a query parameter.
     */
    @GET("steps/user/{userId}")
    suspend fun getPeerSteps(
        @Path("userId") userId: String,
        @Query("date") date: String
    ): Response<PeerStepsResponse>

    /**
     * With Any as the body type, the response can be read without a fixed shape.
     */
    @PUT("steps/sync")
    suspend fun syncSteps(@Body body: SyncStepsRequest): Response<Any>

    /**
     * Sends no body, and callers get only the status because the response type is Unit.
     */
    @PUT("activity/heartbeat")
    suspend fun sendHeartbeat(): Response<Unit>

    @PUT("activity/lock")
    suspend fun reportLock(@Body body: LockEventRequest): Response<LockResponse>

    /**
     * Kotlin chooses between this overload and the one above from the argument's static type, and
     * both send a PUT to activity/lock.
     */
    @PUT("activity/lock")
    suspend fun reportLock(@Body body: ActivityEventRequest): Response<LockResponse>

    @PUT("activity/unlock")
    suspend fun reportUnlock(@Body body: LockEventRequest): Response<UnlockResponse>

    @PUT("activity/unlock")
    suspend fun reportUnlock(@Body body: ActivityEventRequest): Response<UnlockResponse>

    /**
     * unlockedAt stays a raw String here and is not parsed into an Instant.
     */
    data class UnlockResponse(val success: Boolean, val unlockedAt: String)
    /**
     * userId is an Int, and unlockedAt may be null.
     */
    data class PeerUnlockResponse(val userId: Int, val unlockedAt: String?)
}
