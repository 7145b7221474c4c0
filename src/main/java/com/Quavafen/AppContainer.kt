/*
 * Builds the app's object graph by hand: the token store feeds an auth interceptor on one shared
 * HTTP client, and that client backs a single Retrofit API service. A Room database supplies the
 * steps DAO. Repositories take the API service plus the token store, DAO or context, and each use
 * case wraps one repository. Every member except tokenManager is a synchronized lazy property, so
 * reading a use case first builds its repository, then the client or database beneath it, each
 * only once.
 */
package com.Quavafen

import android.content.Context
import androidx.room.Room
import com.Quavafen.core.database.QuavafenDatabase
import com.Quavafen.core.datastore.TokenManager
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.core.network.interceptor.AuthInterceptor
import com.Quavafen.features.auth.data.repository.AuthRepositoryImpl
import com.Quavafen.features.auth.domain.AuthRepository
import com.Quavafen.features.auth.domain.usecase.LoginUseCase
import com.Quavafen.features.auth.domain.usecase.RegisterUseCase
import com.Quavafen.features.connections.data.repository.ConnectionsRepositoryImpl
import com.Quavafen.features.connections.domain.ConnectionsRepository
import com.Quavafen.features.connections.domain.usecase.ConnectUseCase
import com.Quavafen.features.connections.domain.usecase.GetConnectionsUseCase
import com.Quavafen.features.steps.data.repository.StepsRepositoryImpl
import com.Quavafen.features.steps.domain.StepsRepository
import com.Quavafen.features.steps.domain.usecase.GetPeerStepsUseCase
import com.Quavafen.features.steps.domain.usecase.ObserveTodayStepsUseCase
import com.Quavafen.features.steps.domain.usecase.SyncStepsUseCase
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Manual dependency injection container — wires up the full object graph.
 * Each dependency is created lazily the first time it is accessed
 * so startup cost is spread across time-of-use.
 */
class AppContainer(context: Context) {

    // --- Infrastructure ---

    /** Token persistence layer. */
    val tokenManager: TokenManager = TokenManager(context)

    /**
     * Interceptors run in the order added, so the auth interceptor handles each request before the
     * logger sees it. Both timeouts are 30 seconds.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenManager))
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // Request line and status only; headers and bodies carry tokens and passwords
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    /** Typed Retrofit service — single instance shared across the app. */
    val apiService: ApiService by lazy {
        // The first read also builds okHttpClient. Retrofit rejects a base URL whose path does not
        // end in a slash, so BuildConfig.BASE_URL must end with one.
        Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Room database instance. */
    val database: QuavafenDatabase by lazy {
        // When the schema version changes and no migration is given, Room drops and recreates the
        // tables, so locally stored rows are lost.
        Room.databaseBuilder(
            context,
            QuavafenDatabase::class.java,
            "Quavafen.db",
        )
            .fallbackToDestructiveMigration()
            .build()
    }

    // --- Repositories ---

    val authRepository: AuthRepository by lazy {
        // The constructor's context is captured by this lambda, so it stays referenced for as long
        // as the container lives.
        AuthRepositoryImpl(apiService, tokenManager, context)
    }

    val connectionsRepository: ConnectionsRepository by lazy {
        ConnectionsRepositoryImpl(apiService)
    }

    /** Steps repository backed by Room and the API. */
    val stepsRepository: StepsRepository by lazy {
        // Calling stepRecordDao() builds the database the first time the steps repository is read.
        StepsRepositoryImpl(database.stepRecordDao(), apiService)
    }

    // --- Use cases ---

    val loginUseCase: LoginUseCase by lazy {
        // Login and register share one AuthRepository, and so one TokenManager.
        LoginUseCase(authRepository)
    }

    val registerUseCase: RegisterUseCase by lazy {
        RegisterUseCase(authRepository)
    }

    val connectUseCase: ConnectUseCase by lazy {
        ConnectUseCase(connectionsRepository)
    }

    val getConnectionsUseCase: GetConnectionsUseCase by lazy {
        GetConnectionsUseCase(connectionsRepository)
    }

    /**
     * All three steps use cases share the single StepsRepository instance.
     */
    val observeTodayStepsUseCase: ObserveTodayStepsUseCase by lazy {
        ObserveTodayStepsUseCase(stepsRepository)
    }

    val syncStepsUseCase: SyncStepsUseCase by lazy {
        SyncStepsUseCase(stepsRepository)
    }

    val getPeerStepsUseCase: GetPeerStepsUseCase by lazy {
        GetPeerStepsUseCase(stepsRepository)
    }
}
