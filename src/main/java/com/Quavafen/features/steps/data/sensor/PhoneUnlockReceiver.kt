/*
 * Turns unlock and screen-off broadcasts into the two callbacks it was built with.
 */
package com.Quavafen.features.steps.data.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** USER_PRESENT (keyguard dismissed) reports an unlock; SCREEN_OFF reports a lock. */
class PhoneUnlockReceiver(
    private val onUnlocked: () -> Unit,
    private val onLocked: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to it is ignored, and neither callback is called.
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> onUnlocked()
            Intent.ACTION_SCREEN_OFF -> onLocked()
        }
    }
}
