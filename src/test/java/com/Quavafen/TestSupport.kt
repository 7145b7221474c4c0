/*
 * Shared helpers for the Robolectric tests: access to the running QuavafenApp, polling loops that
 * drive the main looper, a fake step counter sensor, sign-up through the app's own repository, and
 * users on other devices who talk to the backend directly over Retrofit.
 */
package com.Quavafen

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.Quavafen.core.common.Result
import com.Quavafen.core.network.api.ApiService
import com.Quavafen.core.network.dto.RegisterRequest
import com.Quavafen.core.network.dto.UserDto
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val PASSWORD = "secret-pass"

/**
 * Throws ClassCastException unless the test application is QuavafenApp.
 */
val app: QuavafenApp get() = RuntimeEnvironment.getApplication() as QuavafenApp

/**
 * The random UUID keeps repeated registrations against the backend from clashing on email.
 */
fun uniqueEmail(name: String) = "$name-${UUID.randomUUID()}@test.example"

/** Polls [condition], running the main looper between tries. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    // The condition is checked before any idling, so one already true returns at once; with the 50
    // ms sleep the default 10 s allows about 200 tries before check throws IllegalStateException.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached in $seconds s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/**
 * Passes once any node shows the text; otherwise waitUntil fails after 10 seconds.
 */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Gives the device a step counter; the returned function sends it a reading. */
fun stepCounter(): (Float) -> Unit {
    val sensorManager = app.getSystemService(SensorManager::class.java)
    // The tests call this before creating StepCounterService.
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    return {
        // Each call delivers one event whose single value is the cumulative reading, to every
        // listener registered on the manager.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(it)).build()
        )
    }
}

/** Registers through the app's own repository, which keeps the session on this device. */
fun signUp(name: String): UserDto =
    runBlocking { (app.appContainer.authRepository.register(name, uniqueEmail(name), PASSWORD) as Result.Success).data }

/** The backend's API as another device reaches it, under [token] when given. */
fun backendApi(token: String?): ApiService = Retrofit.Builder()
    .baseUrl(BuildConfig.BASE_URL)
    .client(OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        // The header is added only with a token; registration uses backendApi(null).
        token?.let { request.header("Authorization", "Bearer $it") }
        chain.proceed(request.build())
    }.build())
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ApiService::class.java)

/** Someone on another device, registered straight with the backend. */
class OtherUser(name: String) {
    val email = uniqueEmail(name)
    // Registers when constructed; body()!! throws if the backend answers without a body, and this
    // device's stored session stays untouched.
    private val auth = runBlocking { backendApi(null).register(RegisterRequest(name, email, PASSWORD)).body()!! }
    val user: UserDto = auth.user
    val api: ApiService = backendApi(auth.token)
}
