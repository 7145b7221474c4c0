/*
 * Starts the step counter service after the device finishes booting, but only when a stored token
 * shows a user is logged in.
 */
package com.Quavafen.features.steps.data.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.Quavafen.QuavafenApp
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val app = context.applicationContext as QuavafenApp
        // runBlocking is needed because onReceive is not a coroutine; a null token ends here
        // without starting the service.
        val isLoggedIn = runBlocking { app.appContainer.tokenManager.getToken() != null }
        if (!isLoggedIn) return

        val prefs      = context.getSharedPreferences("step_sensor_prefs", Context.MODE_PRIVATE)
        val todayStr   = LocalDate.now().toString()
        val storedDate = prefs.getString("sensor_date", null)
        if (storedDate == todayStr) {
            // Same day: stored sensor state is left untouched
        }

        StepCounterService.start(context)
    }
}
