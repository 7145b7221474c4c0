/*
 * Holds the steps screen state: today's step count, a short-lived activity flag, the last-active
 * time and this device's own lock status. The init block checks for the sensor, then launches four
 * coroutines in viewModelScope. They collect today's steps from the use case, poll the repository
 * every 15 seconds for lastActiveAt, fetch lock status from the API once, and collect lock events
 * from ActivityEventBus. The one-shot fetch and the bus collector both write the lock flows, and
 * the unlock timestamp only ever moves forward. The public methods record the permission result
 * and start the service and sync work.
 */
package com.Quavafen.features.steps.presentation

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.Quavafen.QuavafenApp
import com.Quavafen.core.common.ActivityEventBus
import com.Quavafen.core.database.entity.SyncStatus
import com.Quavafen.core.datastore.TokenManager
import com.Quavafen.features.steps.data.SyncWorker
import com.Quavafen.features.steps.data.sensor.StepCounterService
import com.Quavafen.features.steps.domain.model.StepsState
import com.Quavafen.features.steps.domain.usecase.ObserveTodayStepsUseCase
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StepsViewModel(
    private val application: Application,
    private val observeTodayStepsUseCase: ObserveTodayStepsUseCase,
    private val tokenManager: TokenManager
) : ViewModel() {

    private val _state = MutableStateFlow(StepsState())
    val state: StateFlow<StepsState> = _state.asStateFlow()

    // 自己的锁屏状态
    private val _ownIsLocked = MutableStateFlow(true)
    val ownIsLocked: StateFlow<Boolean> = _ownIsLocked.asStateFlow()

    // 自己的 unlockedAt 时间戳
    private val _ownLastUnlockedAtMs = MutableStateFlow(0L)
    val ownLastUnlockedAtMs: StateFlow<Long> = _ownLastUnlockedAtMs.asStateFlow()

    /**
     * Starting at 0 means the first emission with any steps counts as an increase. For example, a
     * first count of 1200 sets isActive and starts the timer.
     */
    private var lastObservedCount = 0
    private var activityJob: Job? = null

    /**
     * checkSensor runs synchronously. The other calls only launch coroutines, so their results
     * arrive later, and all of them stop when viewModelScope is cancelled.
     */
    init {
        checkSensor()
        observeSteps()
        observeLastActiveAt()
        fetchOwnLockStatus()
        observeOwnLockEvents()
    }

    private fun checkSensor() {
        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // sensorAvailable is true only when the device reports a step counter sensor, and it is
        // checked once per ViewModel.
        val available = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
        _state.update { it.copy(sensorAvailable = available) }
    }

    private fun observeSteps() {
        viewModelScope.launch {
            // Without a user id the whole step observation ends, and todaySteps and syncStatus
            // keep their defaults.
            val userId = tokenManager.getUserId() ?: return@launch
            observeTodayStepsUseCase(userId).collect { entity ->
                val count = entity?.stepCount ?: 0
                val increased = count > lastObservedCount
                _state.update {
                    it.copy(
                        todaySteps = count,
                        syncStatus = entity?.syncStatus ?: SyncStatus.PENDING,
                        // Only the timer below turns it off, so a sync status change keeps it.
                        isActive = it.isActive || increased
                    )
                }
                // This is updated after the comparison, so each emission is compared against the
                // previous one.
                lastObservedCount = count
                if (increased) {
                    // 重置活跃状态计时器
                    activityJob?.cancel()
                    // Each increase cancels the previous timer, so isActive stays true until
                    // 10 seconds after the last increase, not the first.
                    activityJob = viewModelScope.launch {
                        delay(10_000L)
                        _state.update { it.copy(isActive = false) }
                    }
                }
            }
        }
    }

    private fun observeLastActiveAt() {
        viewModelScope.launch {
            val prefs = application.getSharedPreferences("quavafen_prefs", Context.MODE_PRIVATE)
            // The loop ends only when viewModelScope is cancelled.
            while (true) {
                try {
                    val container = (application as QuavafenApp).appContainer
                    val today = LocalDate.now().toString()
                    // When the repository returns null, the state is left unchanged and the cached
                    // preference is not read.
                    val remoteDay = container.stepsRepository.getMySteps(today)
                    if (remoteDay != null) {
                        val lastActiveAt = remoteDay.lastActiveAt
                        if (lastActiveAt != null) {
                            // 保存到 SharedPreferences
                            prefs.edit().putString("last_active_at", lastActiveAt).apply()
                            _state.update { it.copy(lastActiveAt = lastActiveAt) }
                        } else {
                            // 回退到 SharedPreferences
                            val cached = prefs.getString("last_active_at", null)
                            _state.update { it.copy(lastActiveAt = cached) }
                        }
                    }
                } catch (_: Exception) { }
                // Any failure in the block above is swallowed, and polling simply retries after
                // this delay.
                delay(15_000L)
            }
        }
    }

    /** 从后端获取自己的当前锁屏状态 */
    private fun fetchOwnLockStatus() {
        viewModelScope.launch {
            try {
                val container = (application as QuavafenApp).appContainer
                val response = container.apiService.getMyActivity()
                if (response.isSuccessful) {
                    response.body()?.let { activity ->
                        _ownIsLocked.value = activity.isLocked
                        val unlockedAt = activity.unlockedAt
                        if (unlockedAt != null) {
                            val ts = Instant.parse(unlockedAt).toEpochMilli()
                            // The value only moves forward, so a slower API reply cannot undo a
                            // newer bus event. For example, a bus value of 1000 and a fetched
                            // value of 900 leaves 1000.
                            if (ts > _ownLastUnlockedAtMs.value) {
                                _ownLastUnlockedAtMs.value = ts
                            }
                        }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /** 监听自己设备的锁屏事件，实时更新 ownIsLocked */
    private fun observeOwnLockEvents() {
        viewModelScope.launch {
            ActivityEventBus.ownLockStatus.collect { event ->
                _ownIsLocked.value = event.isLocked
                // Every event advances the timestamp when it is newer, whether isLocked is true or
                // false.
                if (event.timestamp > _ownLastUnlockedAtMs.value) {
                    _ownLastUnlockedAtMs.value = event.timestamp
                }
            }
        }
    }

    /** 授权后调用，启动后台服务 + 周期性同步 */
    fun onPermissionGranted() {
        _state.update { it.copy(permissionGranted = true) }
        // The permission flag is set first, then the background service is started and periodic
        // sync is enqueued.
        StepCounterService.start(application)
        SyncWorker.enqueuePeriodicSync(application)
    }

    /** 拒绝授权后调用 */
    fun onPermissionDenied() {
        // Only the flag changes here, and any service or sync already started is left running.
        _state.update { it.copy(permissionGranted = false) }
    }

    /** 手动触发即时同步 */
    fun triggerSync() {
        SyncWorker.syncNow(application)
    }

    class Factory(
        private val application: Application,
        private val observeTodayStepsUseCase: ObserveTodayStepsUseCase,
        private val tokenManager: TokenManager
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create always builds a StepsViewModel, whatever modelClass
         * asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StepsViewModel(application, observeTodayStepsUseCase, tokenManager) as T
        }
    }
}
