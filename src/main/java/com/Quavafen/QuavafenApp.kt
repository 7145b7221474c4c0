package com.Quavafen

import android.app.Application
import androidx.work.Configuration

/**
 * Holds the one [AppContainer] of the process. As a [Configuration.Provider] it lets
 * WorkManager.getInstance initialise itself on first use.
 */
class QuavafenApp : Application(), Configuration.Provider {

    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContainer(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
