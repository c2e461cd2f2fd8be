/*
 * Keeps motion monitoring alive as a sticky foreground service. It holds a partial wake lock,
 * reacts to motion-engine payloads and runs a five-second watchdog on the main looper that revives
 * a silent sensor, repairs audio and sends a throttled heartbeat. Audio focus is shared by two
 * players. One is a passive looping player, either a near-silent chime that swells with motion or
 * a silent track. The other is an alert overlay that rings on top until a deadline or detected
 * motion stops it. Intent actions retune volumes, screen guard, chime and heartbeat, and the
 * synchronized companion exposes mode, debug log and motion-stop timestamps.
 */
package cn.nordetix.lucky

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import events.MotionListener

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.pow

/**
 * Lifecycle callbacks, the watchdog, heartbeat results and alert deadlines all run on the main
 * looper, so those paths change the fields below one at a time.
 */
class DoorMotionForegroundService : Service() {
    /**
     * Heartbeat settings are held in memory only, so a recreated service sends no heartbeat until
     * the configure action arrives again.
     */
    data class NativeHeartbeatConfig(
        val baseUrl: String,
        val deviceId: String,
        val accessToken: String,
        val appVersion: String,
        val localeCode: String,
    )

    /**
     * The passive looping player, whose sound is named by audioMode; it is replaced only through
     * releaseMediaPlayer, which keeps mode and audio focus in step.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The alert ring layered over the passive player. Its presence, not audioMode, marks an active
     * alert, and while it exists audio focus is not abandoned.
     */
    private var alertOverlayPlayer: MediaPlayer? = null
    /**
     * A partial, non-reference-counted lock taken in onCreate and released in onDestroy, so the
     * CPU stays awake for the sensor and the watchdog.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * A bright screen lock that is held only while the screen guard is on.
     */
    private var screenGuardWakeLock: PowerManager.WakeLock? = null
    /**
     * Non-null means the receiver is registered, which keeps registerScreenOffReceiver from
     * registering it twice.
     */
    private var screenOffReceiver: BroadcastReceiver? = null
    private var nativeHeartbeatConfig: NativeHeartbeatConfig? = null
    /**
     * Volume of the alert overlay, clamped to 0..1 by the set-volume action.
     */
    private var alertVolume: Float = defaultAlertVolume
    /**
     * Not persisted, so a recreated service starts with the guard off until the action is sent
     * again.
     */
    private var screenGuardEnabled: Boolean = false
    /**
     * Loaded from preferences in onCreate and on plain start commands; it decides whether passive
     * audio is the chime or silence.
     */
    private var realtimeWindChimeEnabled: Boolean = true
    /**
     * User setting in 0..1; the chime never plays louder than 0.85 times this value, as
     * realtimeWindChimeVolumeOutputCeiling shows.
     */
    private var realtimeWindChimeVolume: Float = defaultRealtimeWindChimeVolume
    /**
     * One of the audioMode constants, describing what mediaPlayer plays; the alert overlay is
     * tracked separately.
     */
    private var audioMode: Int = audioModeNone
    /**
     * Uses elapsedRealtime, so the wake-up cooldown ignores changes to the wall clock.
     */
    private var lastWakeupMs: Long = 0L
    /**
     * Both heartbeat timestamps use elapsedRealtime. The first moves only on a 2xx reply, the
     * second on every send.
     */
    private var lastNativeHeartbeatSentAtMs: Long = 0L
    private var lastNativeHeartbeatAttemptAtMs: Long = 0L
    /**
     * True from launch until the result is posted back, so at most one request runs at a time.
     */
    private var nativeHeartbeatInFlight = false
    /**
     * The peak time, volume and magnitude of the current chime swell; all three are zero when no
     * fade is running.
     */
    private var realtimeWindChimePeakAtMs: Long = 0L
    private var realtimeWindChimePeakVolume: Float = 0f
    private var realtimeWindChimePeakMagnitude: Float = 0f
    /**
     * These two use wall-clock milliseconds and are compared only with currentTimeMillis in the
     * diagnostics check.
     */
    private var lastSensorPayloadAtMs: Long = 0L
    private var lastDetectedMotionAtMs: Long = 0L
    /**
     * The last reported readings, kept for the no-detect diagnostic line; the threshold starts at
     * 0.006 until the first payload carries one.
     */
    private var lastNoiseFloorG: Float = 0f
    private var lastThresholdG: Float = 0.006f
    private var lastLinearMagnitudeG: Float = 0f
    private var lastNoDetectDiagnosticsLogAtMs: Long = 0L
    /**
     * Counts watchdog ticks in a row that found the sensor silent; it is reset on fresh data or
     * after a restart.
     */
    private var consecutiveSensorSilentRecoveries: Int = 0
    /**
     * The pending auto-stop runnable and its deadline in epoch milliseconds; both are null when no
     * alert deadline is set.
     */
    private var alertStopRunnable: Runnable? = null
    private var alertDeadlineAtMs: Long? = null
    /**
     * Tracks the deprecated focus request, so focus is requested once and abandoned only when it
     * is held.
     */
    private var hasPlaybackAudioFocus: Boolean = false
    /**
     * Both handlers post to the main looper, so watchdog ticks and deadline stops are ordered with
     * the service callbacks.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    private val alertDeadlineHandler = Handler(Looper.getMainLooper())
    /**
     * Key for the locale code in the Flutter shared preferences file read by
     * preferredLanguageCode.
     */
    private val preferredLocaleKey: String = "flutter.preferred_locale_code_v1"

    /**
     * Caches the readings, keeping the previous value when a key is missing or not a number, and
     * feeds the payload to the chime. A detected flag of exactly true also wakes the screen and
     * may end the alert.
     */
    private val engineEventListener = MotionListener { payload ->
        lastSensorPayloadAtMs = System.currentTimeMillis()
        lastLinearMagnitudeG = (payload["linearG"] as? Number)?.toFloat() ?: lastLinearMagnitudeG
        lastNoiseFloorG = (payload["noiseFloorG"] as? Number)?.toFloat() ?: lastNoiseFloorG
        lastThresholdG = (payload["thresholdG"] as? Number)?.toFloat() ?: lastThresholdG
        updateRealtimeWindChimeVolume(payload)
        if (payload["detected"] == true) {
            lastDetectedMotionAtMs = lastSensorPayloadAtMs
            appendBackgroundAlertDebug("motion detected")
            wakeScreenOnMotion()
            stopAlertOnMotionDetected()
        }
    }
    /**
     * Each tick checks the engine, handles sensor silence, then audio, heartbeat and diagnostics,
     * and finally reposts itself.
     */
    private val sensorWatchdog =
        object : Runnable {
            override fun run() {
                // A freshly started engine resets the silence count, so the checks below judge the
                // new registration.
                if (!DoorMotionEngine.isRunning) {
                    appendBackgroundAlertDebug("watchdog restarting sensor engine")
                    DoorMotionEngine.start(this@DoorMotionForegroundService)
                    consecutiveSensorSilentRecoveries = 0
                }
                val silentForMs = DoorMotionEngine.sensorSilenceDurationMs()
                // Silence of 5 s or more counts as one failed tick. With 5 s ticks, the first two
                // in a row only re-register the sensor, and the third stops and restarts the
                // engine.
                if (silentForMs >= sensorHeartbeatTimeoutMs) {
                    consecutiveSensorSilentRecoveries += 1
                    if (consecutiveSensorSilentRecoveries >= sensorFullRestartThreshold) {
                        appendBackgroundAlertDebug("watchdog full restart after silence=${silentForMs}ms")
                        DoorMotionEngine.stop()
                        DoorMotionEngine.start(this@DoorMotionForegroundService)
                        consecutiveSensorSilentRecoveries = 0
                    } else {
                        appendBackgroundAlertDebug("watchdog refresh sensor silence=${silentForMs}ms")
                        DoorMotionEngine.refreshSensorRegistration()
                    }
                } else {
                    // Any fresh sensor data breaks the run of silent ticks.
                    consecutiveSensorSilentRecoveries = 0
                }
                ensureAudioPipelineHealthy()
                maybeSendNativeHeartbeat(force = false)
                logNoDetectDiagnosticsIfNeeded(silentForMs)
                // Reposting at the end keeps a single pending copy, as startSensorWatchdog removes
                // any earlier one before posting.
                watchdogHandler.postDelayed(this, sensorWatchdogIntervalMs)
            }
        }

    /**
     * Order matters: the channel must exist before startForeground posts the notification, and
     * preferences are loaded before resumePassiveAudio picks chime or silence. isRunning is set
     * last.
     */
    override fun onCreate() {
        super.onCreate()
        appendBackgroundAlertDebug("service onCreate")
        realtimeWindChimeVolume = loadRealtimeWindChimeVolume()
        realtimeWindChimeEnabled = loadRealtimeWindChimeEnabled()
        createNotificationChannel()
        startForegroundWithMediaPlaybackType()
        acquireWakeLock()
        applyScreenGuard()
        resumePassiveAudio()
        registerScreenOffReceiver()
        DoorMotionEngine.start(this)
        // The listener is added after the engine starts, and the watchdog then checks it every 5
        // s.
        DoorMotionEngine.addListener(engineEventListener)
        startSensorWatchdog()
        isRunning = true
    }

    /**
     * Teardown stops the watchdog first, so a tick cannot restart the engine or audio while it is
     * being torn down.
     */
    override fun onDestroy() {
        appendBackgroundAlertDebug("service onDestroy")
        stopSensorWatchdog()
        DoorMotionEngine.removeListener(engineEventListener)
        unregisterScreenOffReceiver()
        // The overlay goes first and the passive player after it, so audio focus is abandoned once
        // both players are gone.
        stopAlertOverlayLoop(restorePassiveAudio = true)
        stopSilentAudioKeepAlive()
        DoorMotionEngine.stop()
        cancelAlertAutoStop()
        releaseScreenGuardWakeLock()
        releaseWakeLock()
        isRunning = false
        super.onDestroy()
    }

    /**
     * Dispatches on the intent action. A null intent, or one with an unknown action, re-ensures
     * monitoring. START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            actionConfigureNativeHeartbeat -> {
                val baseUrl = intent.getStringExtra(extraHeartbeatBaseUrl).orEmpty().trim()
                val deviceId = intent.getStringExtra(extraHeartbeatDeviceId).orEmpty().trim()
                val accessToken = intent.getStringExtra(extraHeartbeatAccessToken).orEmpty().trim()
                val appVersion = intent.getStringExtra(extraHeartbeatAppVersion).orEmpty().trim()
                val localeCode = intent.getStringExtra(extraHeartbeatLocaleCode).orEmpty().trim()
                // If any required field is blank, the earlier config stays in place.
                if (baseUrl.isNotEmpty() && deviceId.isNotEmpty() && accessToken.isNotEmpty() && appVersion.isNotEmpty()) {
                    nativeHeartbeatConfig =
                        NativeHeartbeatConfig(
                            baseUrl = baseUrl,
                            deviceId = deviceId,
                            accessToken = accessToken,
                            appVersion = appVersion,
                            localeCode = localeCode.ifEmpty { "en" },
                        )
                    appendBackgroundAlertDebug("native heartbeat configured")
                    // Forcing skips the interval checks but still waits for a request already in
                    // flight.
                    maybeSendNativeHeartbeat(force = true)
                }
            }
            actionSetAlertVolume -> {
                // A missing extra gives 0.05. The live overlay changes at once, and later overlays
                // read the field when they start.
                alertVolume = intent.getFloatExtra(extraAlertVolume, defaultAlertVolume).coerceIn(0f, 1f)
                alertOverlayPlayer?.setVolume(alertVolume, alertVolume)
            }
            actionSetScreenGuardEnabled -> {
                // A missing extra keeps the current setting.
                screenGuardEnabled = intent.getBooleanExtra(extraScreenGuardEnabled, screenGuardEnabled)
                applyScreenGuard()
            }
            actionSetRealtimeWindChimeEnabled -> {
                // A missing extra counts as enabling the chime.
                realtimeWindChimeEnabled = intent.getBooleanExtra(extraRealtimeWindChimeEnabled, true)
                persistRealtimeWindChimeEnabled(realtimeWindChimeEnabled)
                appendBackgroundAlertDebug("realtime chime enabled=$realtimeWindChimeEnabled")
                if (realtimeWindChimeEnabled) {
                    // resumePassiveAudio ends any alert overlay before it starts the chime.
                    resumePassiveAudio()
                } else {
                    // The realtime player is muted first, then replaced by the silent loop, since
                    // startLoopingAudio swaps players when the mode differs.
                    if (audioMode == audioModeRealtime) {
                        resetRealtimeWindChimeFadeState()
                        mediaPlayer?.setVolume(0f, 0f)
                        startSilentAudioKeepAlive()
                    }
                }
            }
            actionSetRealtimeWindChimeVolume -> {
                realtimeWindChimeVolume =
                    intent.getFloatExtra(
                        extraRealtimeWindChimeVolume,
                        defaultRealtimeWindChimeVolume,
                    ).coerceIn(0f, 1f)
                // Any volume change also turns the chime back on and persists both values.
                realtimeWindChimeEnabled = true
                persistRealtimeWindChimeVolume(realtimeWindChimeVolume)
                persistRealtimeWindChimeEnabled(realtimeWindChimeEnabled)
                // Caps a fade in progress to the new ceiling. For example, volume 0.2 gives a
                // ceiling of 0.17, so a peak of 0.4 drops to 0.17.
                realtimeWindChimePeakVolume = minOf(realtimeWindChimePeakVolume, realtimeWindChimeVolumeOutputCeiling())
                mediaPlayer?.setVolume(realtimeWindChimePeakVolume, realtimeWindChimePeakVolume)
                // Like enabling, this ends any alert overlay through resumePassiveAudio.
                resumePassiveAudio()
                appendBackgroundAlertDebug("realtime chime volume=$realtimeWindChimeVolume")
            }
            actionPausePassiveAudioForForegroundAlert -> {
                appendBackgroundAlertDebug("pause passive audio for foreground alert")
                // Nothing changes in alert mode. A running chime is ducked to its idle floor and
                // keeps its player, and any other mode switches to the silent loop.
                if (audioMode != audioModeAlert) {
                    resetRealtimeWindChimeFadeState()
                    if (audioMode == audioModeRealtime && mediaPlayer != null) {
                        mediaPlayer?.setVolume(realtimeWindChimeIdleFloorVolume, realtimeWindChimeIdleFloorVolume)
                        appendBackgroundAlertDebug("duck realtime chime for foreground alert")
                    } else {
                        startSilentAudioKeepAlive()
                    }
                }
            }
            actionResumePassiveAudioAfterForegroundAlert -> {
                appendBackgroundAlertDebug("resume passive audio after foreground alert")
                // Restoring passive audio also releases any overlay and cancels its deadline.
                if (audioMode != audioModeAlert) {
                    resumePassiveAudio()
                }
            }
            actionStartAlertAudio -> {
                // The deadline is epoch ms. A missing extra reads as 0, which is already in the
                // past. The overlay starts first, so a past deadline stops it at once.
                val deadlineMs = intent.getLongExtra(extraAlertDeadlineMs, 0L)
                appendBackgroundAlertDebug("start alert action deadlineMs=$deadlineMs")
                startAlertOverlayLoop()
                scheduleAlertAutoStop(deadlineMs)
            }
            actionStopAlertAudio -> {
                appendBackgroundAlertDebug("stop alert action received")
                appendBackgroundAlertDebug("stop alert handoff begin mode=${audioModeName(audioMode)}")
                // Releases the overlay and cancels the deadline; the passive player keeps playing.
                stopAlertOverlayLoop(restorePassiveAudio = true)
                appendBackgroundAlertDebug("stop alert handoff end mode=${audioModeName(audioMode)}")
            }
            else -> {
                // The enabled flag is read again from preferences, since the companion persist
                // helpers can change it from outside the service.
                realtimeWindChimeEnabled = loadRealtimeWindChimeEnabled()
                resumePassiveAudio()
                applyScreenGuard()
                registerScreenOffReceiver()
                // The engine is started only if it is stopped, and the watchdog restart removes
                // any pending tick before it posts a new one.
                if (!DoorMotionEngine.isRunning) {
                    DoorMotionEngine.start(this)
                }
                DoorMotionEngine.addListener(engineEventListener)
                startSensorWatchdog()
            }
        }
        return START_STICKY
    }

    /**
     * Binding is not supported; clients talk to the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Idempotent: a lock that is already held is kept, and turning the guard off releases it.
     */
    private fun applyScreenGuard() {
        if (screenGuardEnabled) {
            if (screenGuardWakeLock?.isHeld == true) {
                return
            }
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            screenGuardWakeLock =
                powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "nordetix:screen-guard").apply {
                    // Non-reference-counted, so one release drops the lock however often it was
                    // acquired.
                    setReferenceCounted(false)
                    acquire()
                }
        } else {
            releaseScreenGuardWakeLock()
        }
    }

    /**
     * Releases only a held lock, then clears the field so applyScreenGuard builds a new one next
     * time.
     */
    private fun releaseScreenGuardWakeLock() {
        screenGuardWakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        screenGuardWakeLock = null
    }

    /**
     * Same pattern for the partial CPU lock taken in onCreate.
     */
    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null
    }

    /**
     * Sends at most one heartbeat at a time, off the main thread. Unless forced, it waits the
     * interval since the last success and the retry interval since the last attempt.
     */
    private fun maybeSendNativeHeartbeat(force: Boolean) {
        // Without a config nothing is sent, and the throttle timestamps stay as they are.
        val config = nativeHeartbeatConfig ?: return
        if (nativeHeartbeatInFlight) {
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        // Unforced sends need 5 min since the last success and 60 s since the last attempt. After
        // a success at 0 s and a failure at 300 s, the next try comes at 360 s or later.
        if (!force &&
            (nowMs - lastNativeHeartbeatSentAtMs < nativeHeartbeatIntervalMs ||
                nowMs - lastNativeHeartbeatAttemptAtMs < nativeHeartbeatRetryIntervalMs)
        ) {
            return
        }
        // Set before the thread starts, so the next watchdog tick sees the request as pending.
        nativeHeartbeatInFlight = true
        lastNativeHeartbeatAttemptAtMs = nowMs
        Thread {
            // The network call runs on its own thread, and runCatching turns any exception into a
            // failed result.
            val status = runCatching { postNativeHeartbeat(config) }
            // The result is posted back to the main looper, so the flag and the timestamps change
            // only on that thread.
            watchdogHandler.post {
                nativeHeartbeatInFlight = false
                val code = status.getOrNull()
                // Only a 2xx status counts as success. Anything else leaves the success time
                // alone, so retries come every 60 s.
                if (code != null && code in 200..299) {
                    lastNativeHeartbeatSentAtMs = SystemClock.elapsedRealtime()
                    appendBackgroundAlertDebug("native heartbeat sent status=$code")
                } else {
                    // The log shows the HTTP status when one arrived, and otherwise the
                    // exception's class name.
                    val reason = code?.let { "status=$it" } ?: status.exceptionOrNull()?.javaClass?.simpleName
                    appendBackgroundAlertDebug("native heartbeat failed $reason")
                }
            }
        }.start()
    }

    private fun postNativeHeartbeat(config: NativeHeartbeatConfig): Int {
        // Trailing slashes are stripped, so a base ending in "/v1/" posts to "/v1/heartbeat".
        val connection = URL("${config.baseUrl.trimEnd('/')}/heartbeat").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = nativeHeartbeatTimeoutMs
            connection.readTimeout = nativeHeartbeatTimeoutMs
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${config.accessToken}")
            connection.setRequestProperty("Content-Type", "application/json")
            val body =
                JSONObject()
                    .put("deviceId", config.deviceId)
                    .put("appVersion", config.appVersion)
                    .put("localeCode", config.localeCode)
            // Writing the body sends the request, and reading responseCode waits for the reply
            // within the 10 s read timeout. Any exception goes up to the caller.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            return connection.responseCode
        } finally {
            // The connection is disconnected on success and on failure.
            connection.disconnect()
        }
    }

    /**
     * Channels exist only from API 26. Low importance keeps the ongoing notification quiet, and
     * the name is localized once, when the channel is created.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel =
                NotificationChannel(
                    notificationChannelId,
                    monitoringChannelName(),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = monitoringChannelDescription()
                }
            manager?.createNotificationChannel(channel)
        }
    }

    private fun monitoringChannelName(): String =
        localizedByLanguage(
            en = "NordeTix Monitoring Service",
            de = "NordeTix-Uberwachungsdienst",
            fr = "Service de surveillance NordeTix",
            es = "Servicio de monitoreo de NordeTix",
            zh = "安心铃监测服务",
            ja = "SafeBellモニタリングサービス",
            ko = "NordeTix 모니터링 서비스",
        )

    private fun monitoringChannelDescription(): String =
        localizedByLanguage(
            en = "Keeps NordeTix activity monitoring active while your screen is off.",
            de = "Halt die Aktivitatserkennung von NordeTix aktiv, auch wenn der Bildschirm aus ist.",
            fr = "Maintient la surveillance d'activite de NordeTix active lorsque l'ecran est eteint.",
            es = "Mantiene activa la supervision de actividad de NordeTix mientras la pantalla esta apagada.",
            zh = "在屏幕关闭时，持续保持安心铃的活动监测。",
            ja = "画面がオフの間も、SafeBellの活動見守りを継続します。",
            ko = "화면이 꺼져 있어도 SafeBell의 활동 모니터링을 계속 유지합니다.",
        )

    /**
     * From API 29 the service is declared as media playback, which matches the looping players it
     * runs.
     */
    private fun startForegroundWithMediaPlaybackType() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(notificationId, notification)
        }
    }

    /**
     * Held for the whole service life and released only in onDestroy.
     */
    private fun acquireWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "nordetix:motion-lock",
            ).apply {
                setReferenceCounted(false)
                acquire()
            }
    }

    /**
     * Registered at runtime and, from API 33, not exported, so only the system's screen-off
     * broadcast reaches it.
     */
    private fun registerScreenOffReceiver() {
        if (screenOffReceiver != null) {
            return
        }
        screenOffReceiver = ScreenOffReceiver()
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOffReceiver, screenFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenOffReceiver, screenFilter)
        }
    }

    private fun unregisterScreenOffReceiver() {
        // Unregisters only when registered, then clears the field so a later start can register
        // again.
        screenOffReceiver?.let(::unregisterReceiver)
        screenOffReceiver = null
    }

    /**
     * Wakes the screen at most once per 5 s. Detections at 0 s and 3 s give one wake, and a
     * detection at 6 s gives another.
     */
    private fun wakeScreenOnMotion() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastWakeupMs < wakeupCooldownMs) {
            return
        }
        lastWakeupMs = now
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val levelFlag =
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
        val wakeupLock = powerManager.newWakeLock(levelFlag, "nordetix:motion-wakeup")
        // The timeout releases the lock after 2.2 s, and ON_AFTER_RELEASE lets the screen stay on
        // briefly after that.
        wakeupLock.acquire(2200L)
    }

    /**
     * Defaults to enabled when nothing is stored.
     */
    private fun loadRealtimeWindChimeEnabled(): Boolean =
        getSharedPreferences(realtimeWindChimePrefsName, MODE_PRIVATE)
            .getBoolean(realtimeWindChimePrefsKey, true)

    private fun persistRealtimeWindChimeEnabled(enabled: Boolean) {
        getSharedPreferences(realtimeWindChimePrefsName, MODE_PRIVATE)
            .edit()
            .putBoolean(realtimeWindChimePrefsKey, enabled)
            .apply()
    }

    /**
     * A stored volume wins. If only the enabled flag is stored, true gives 0.5 and false gives 0,
     * and with neither stored the volume is 0.5.
     */
    private fun loadRealtimeWindChimeVolume(): Float {
        val prefs = getSharedPreferences(realtimeWindChimePrefsName, MODE_PRIVATE)
        return when {
            prefs.contains(realtimeWindChimeVolumePrefsKey) ->
                prefs.getFloat(realtimeWindChimeVolumePrefsKey, defaultRealtimeWindChimeVolume)
                    .coerceIn(0f, 1f)
            prefs.contains(realtimeWindChimePrefsKey) ->
                if (prefs.getBoolean(realtimeWindChimePrefsKey, false)) {
                    defaultRealtimeWindChimeVolume
                } else {
                    0f
                }
            else -> defaultRealtimeWindChimeVolume
        }
    }

    private fun persistRealtimeWindChimeVolume(volume: Float) {
        getSharedPreferences(realtimeWindChimePrefsName, MODE_PRIVATE)
            .edit()
            .putFloat(realtimeWindChimeVolumePrefsKey, volume.coerceIn(0f, 1f))
            .apply()
    }

    /**
     * Scales the setting by 0.85: a volume of 0.5 plays at most 0.425, and a volume of 1 at most
     * 0.85.
     */
    private fun realtimeWindChimeVolumeOutputCeiling(): Float =
        (realtimeWindChimeVolume * 0.85f).coerceIn(0f, 0.85f)

    /**
     * Any alert overlay is ended first, so calling this also stops a ringing alert and cancels its
     * deadline.
     */
    private fun resumePassiveAudio() {
        transitionOutOfAlertAudioIfNeeded()
        if (realtimeWindChimeEnabled) {
            startRealtimeWindChimePlayback(forceLoopRestart = true)
        } else {
            startSilentAudioKeepAlive()
        }
    }

    /**
     * Switching to silence also drops the chime fade, and any alert deadline unless an overlay is
     * still playing under it.
     */
    private fun startSilentAudioKeepAlive() {
        appendBackgroundAlertDebug("switch to silent keepalive")
        if (alertOverlayPlayer == null) {
            cancelAlertAutoStop()
        }
        resetRealtimeWindChimeFadeState()
        // A loop at volume 0 keeps the passive player busy when the chime is off or cannot start;
        // it is skipped if silence is already playing.
        startLoopingAudio(R.raw.silence, 0f, audioModeSilent)
    }

    /**
     * Opens a file bundled under Flutter's asset folder, and returns null on any failure so the
     * caller can fall back to silence.
     */
    private fun flutterAssetDescriptor(assetPath: String): AssetFileDescriptor? =
        try {
            assets.openFd("flutter_assets/$assetPath")
        } catch (e: Exception) {
            null
        }

    private fun startRealtimeWindChimePlayback(forceLoopRestart: Boolean) {
        // Does nothing while the chime is disabled or the passive player is in alert mode.
        if (!realtimeWindChimeEnabled || audioMode == audioModeAlert) {
            return
        }
        val activePlayer = mediaPlayer
        // A live chime player is reused. A forced restart only drops the fade back to the idle
        // floor, and a paused player is resumed.
        if (audioMode == audioModeRealtime && activePlayer != null) {
            if (forceLoopRestart) {
                resetRealtimeWindChimeFadeState()
                activePlayer.setVolume(realtimeWindChimeIdleFloorVolume, realtimeWindChimeIdleFloorVolume)
            }
            if (!activePlayer.isPlaying) {
                activePlayer.start()
            }
            return
        }

        // The old passive player is released before the new one is built, so a failure below
        // leaves nothing playing until the silent fallback starts.
        releaseMediaPlayer()
        val assetDescriptor =
            flutterAssetDescriptor("assets/sounds/windbell.mp3") ?: run {
                appendBackgroundAlertDebug("realtime chime asset missing")
                startSilentAudioKeepAlive()
                return
            }
        var createdPlayer: MediaPlayer? = null
        // createdPlayer keeps a handle on the new player, so the failure path can release it even
        // if setup threw partway through.
        runCatching {
            MediaPlayer().apply {
                createdPlayer = this
                ensurePlaybackAudioFocus()
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                // use closes the asset descriptor once setDataSource has taken it.
                assetDescriptor.use {
                    setDataSource(
                        it.fileDescriptor,
                        it.startOffset,
                        it.length,
                    )
                }
            }
        }.mapCatching { player ->
            player.isLooping = true
            // The chime starts at the 0.0001 idle floor and is raised only by
            // updateRealtimeWindChimeVolume as motion arrives.
            player.setVolume(realtimeWindChimeIdleFloorVolume, realtimeWindChimeIdleFloorVolume)
            player.prepare()
            player.start()
            mediaPlayer = player
            audioMode = audioModeRealtime
            currentAudioModeName = audioModeName(audioModeRealtime)
            resetRealtimeWindChimeFadeState()
            appendBackgroundAlertDebug("player started mode=$currentAudioModeName volume=${realtimeWindChimeIdleFloorVolume}")
        }.getOrElse {
            runCatching { createdPlayer?.release() }
            mediaPlayer = null
            audioMode = audioModeNone
            currentAudioModeName = audioModeName(audioModeNone)
            resetRealtimeWindChimeFadeState()
            appendBackgroundAlertDebug("realtime chime failed start")
            startSilentAudioKeepAlive()
        }
    }

    /**
     * Puts the ring sound on the passive player in alert mode at the alert volume, clearing the
     * chime fade first.
     */
    private fun startAlertAudioLoop() {
        appendBackgroundAlertDebug("switch to alert loop")
        resetRealtimeWindChimeFadeState()
        startLoopingAudio(R.raw.ring, alertVolume, audioModeAlert)
    }

    private fun startAlertOverlayLoop() {
        val activeOverlayPlayer = alertOverlayPlayer
        // A playing overlay only takes the current volume, so a repeated start action does not
        // restart the ring.
        if (activeOverlayPlayer != null && activeOverlayPlayer.isPlayerPlayingSafely()) {
            activeOverlayPlayer.setVolume(alertVolume, alertVolume)
            appendBackgroundAlertDebug("alert overlay already active")
            alertOverlayActive = true
            currentAudioModeName = audioModeAlertPublicName
            return
        }
        // Any dead overlay is released before a new one is created.
        releaseAlertOverlayPlayer()
        // create returns an already prepared player, or null on failure, in which case no overlay
        // starts. The alarm attributes go to create, since they take effect only before prepare.
        val overlayPlayer =
            MediaPlayer.create(
                this,
                R.raw.ring,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
        if (overlayPlayer == null) {
            appendBackgroundAlertDebug("alert overlay create failed")
            return
        }
        // Focus is requested before start, and the field is set only after start succeeds.
        runCatching {
            overlayPlayer.apply {
                ensurePlaybackAudioFocus()
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                isLooping = true
                setVolume(alertVolume, alertVolume)
                start()
                alertOverlayPlayer = this
                alertOverlayActive = true
                currentAudioModeName = audioModeAlertPublicName
            }
            appendBackgroundAlertDebug("alert overlay started volume=$alertVolume")
        }.onFailure {
            runCatching { overlayPlayer.release() }
            alertOverlayPlayer = null
            alertOverlayActive = false
            currentAudioModeName = audioModeName(audioMode)
            appendBackgroundAlertDebug("alert overlay failed start")
        }
    }

    private fun startLoopingAudio(
        rawResId: Int,
        volume: Float,
        mode: Int,
    ) {
        // Skips when the same mode already has a player, so repeated keep-alive calls do not
        // restart the loop.
        if (audioMode == mode && mediaPlayer != null) {
            appendBackgroundAlertDebug("skip startLoopingAudio mode=${audioModeName(mode)} already active")
            return
        }
        releaseMediaPlayer()
        // If create fails, the old player is already gone and the mode is none; the watchdog's
        // idle branch tries again on its next tick.
        val player = MediaPlayer.create(this, rawResId) ?: return
        try {
            player.apply {
                ensurePlaybackAudioFocus()
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                isLooping = true
                setVolume(volume, volume)
                start()
                mediaPlayer = this
                audioMode = mode
                currentAudioModeName = audioModeName(mode)
            }
            appendBackgroundAlertDebug("player started mode=${currentAudioModeName} volume=$volume")
        } catch (e: IllegalStateException) {
            runCatching { player.release() }
            mediaPlayer = null
            audioMode = audioModeNone
            currentAudioModeName = audioModeName(audioModeNone)
            appendBackgroundAlertDebug("player failed start, set mode=$currentAudioModeName")
        }
    }

    private fun releaseMediaPlayer() {
        // Listeners are cleared before release, and runCatching keeps a failing release from
        // skipping the state reset below.
        val player = mediaPlayer ?: return
        runCatching {
            player.setOnCompletionListener(null)
            player.setOnErrorListener(null)
            player.release()
        }
        mediaPlayer = null
        audioMode = audioModeNone
        currentAudioModeName = audioModeName(audioModeNone)
        // Focus is abandoned only when no overlay still needs it.
        if (alertOverlayPlayer == null) {
            abandonPlaybackAudioFocus()
        }
        appendBackgroundAlertDebug("player released, mode=$currentAudioModeName")
    }

    private fun releaseAlertOverlayPlayer() {
        // Mirrors releaseMediaPlayer: focus stays held while the passive player exists.
        val overlayPlayer = alertOverlayPlayer ?: return
        runCatching {
            overlayPlayer.setOnCompletionListener(null)
            overlayPlayer.setOnErrorListener(null)
            overlayPlayer.release()
        }
        alertOverlayPlayer = null
        alertOverlayActive = false
        if (mediaPlayer == null) {
            abandonPlaybackAudioFocus()
        }
        appendBackgroundAlertDebug("alert overlay released")
    }

    private fun transitionOutOfAlertAudioIfNeeded() {
        // Does nothing when no overlay exists, so passive-audio restarts do not log or cancel
        // needlessly.
        if (alertOverlayPlayer != null) {
            appendBackgroundAlertDebug("transition out of alert audio")
            stopAlertOverlayLoop(restorePassiveAudio = true)
        }
    }

    /**
     * The flag only decides whether the deadline is canceled. The passive player is untouched, and
     * the public name returns to the passive mode.
     */
    private fun stopAlertOverlayLoop(restorePassiveAudio: Boolean) {
        releaseAlertOverlayPlayer()
        if (restorePassiveAudio) {
            cancelAlertAutoStop()
        }
        currentAudioModeName = audioModeName(audioMode)
    }

    private fun stopSilentAudioKeepAlive() {
        // releaseMediaPlayer already clears both fields, so this releases whatever passive player
        // exists.
        releaseMediaPlayer()
        mediaPlayer = null
        audioMode = audioModeNone
    }

    /**
     * A fade runs while there is a positive peak and less than 5 s has passed since it was set.
     */
    private fun isRealtimeWindChimeFadeActive(nowMs: Long): Boolean =
        realtimeWindChimePeakVolume > 0f &&
            realtimeWindChimePeakAtMs > 0L &&
            nowMs - realtimeWindChimePeakAtMs < realtimeWindChimeFadeDurationMs

    private fun resetRealtimeWindChimeFadeState() {
        realtimeWindChimePeakVolume = 0f
        realtimeWindChimePeakMagnitude = 0f
        realtimeWindChimePeakAtMs = 0L
    }

    /**
     * Maps motion to chime volume. With threshold 0.007 and noise floor 0.002, the activation
     * floor is 0.0035 and saturation 0.042. linearG 0.02 then normalizes to 0.429, and 0.429^0.7 =
     * 0.553 times ceiling 0.425 gives a peak of 0.235.
     */
    private fun updateRealtimeWindChimeVolume(payload: Map<String, Any?>) {
        if (!realtimeWindChimeEnabled || audioMode != audioModeRealtime) {
            return
        }
        val player = mediaPlayer ?: return
        val noiseReady = payload["noiseReady"] as? Boolean
        // Until the engine reports its noise floor as ready, the chime stays at its idle floor and
        // any fade is dropped.
        if (noiseReady != true) {
            resetRealtimeWindChimeFadeState()
            player.setVolume(realtimeWindChimeIdleFloorVolume, realtimeWindChimeIdleFloorVolume)
            return
        }
        val linearG = (payload["linearG"] as? Number)?.toFloat() ?: 0f
        val noiseFloorG = (payload["noiseFloorG"] as? Number)?.toFloat() ?: 0f
        // When the payload lacks a threshold, 0.007 is used.
        val thresholdG = (payload["thresholdG"] as? Number)?.toFloat() ?: 0.007f
        // Motion must exceed both the noise floor and half the threshold before it raises the
        // chime.
        val activationFloor = maxOf(noiseFloorG, thresholdG * 0.5f)
        val nowMs = SystemClock.elapsedRealtime()
        if (linearG > activationFloor) {
            // Motion at six times the threshold, or 0.020 g when that is larger, reaches the full
            // ceiling.
            val saturationMagnitude = maxOf(thresholdG * 6f, 0.020f)
            val normalizedMagnitude =
                maxOf(saturationMagnitude - activationFloor, 0.005f).let { span ->
                    ((linearG - activationFloor) / span).coerceIn(0f, 1f)
                }
            val currentPeakVolume =
                normalizedMagnitude.toDouble().pow(0.7).toFloat() * realtimeWindChimeVolumeOutputCeiling()
            // A new peak replaces the fading one only once the fade is over or the motion is stronger.
            if (!isRealtimeWindChimeFadeActive(nowMs) || linearG > realtimeWindChimePeakMagnitude) {
                realtimeWindChimePeakVolume = currentPeakVolume
                realtimeWindChimePeakMagnitude = linearG
                realtimeWindChimePeakAtMs = nowMs
            }
        }
        // Without a peak this is the whole current time, so the fade branch below is skipped.
        val elapsedMs = nowMs - realtimeWindChimePeakAtMs
        if (realtimeWindChimePeakVolume > 0f && elapsedMs < realtimeWindChimeFadeDurationMs) {
            // The fade is linear from the peak. A peak of 0.235 plays at 0.141 after 2 s, and
            // never below the idle floor.
            val progress = 1f - (elapsedMs.toFloat() / realtimeWindChimeFadeDurationMs.toFloat())
            val fadedVolume =
                maxOf(
                    realtimeWindChimeIdleFloorVolume,
                    realtimeWindChimePeakVolume * progress.coerceIn(0f, 1f),
                )
            player.setVolume(fadedVolume, fadedVolume)
            return
        }
        // After 5 s, or without any peak, the chime returns to its idle floor.
        resetRealtimeWindChimeFadeState()
        player.setVolume(realtimeWindChimeIdleFloorVolume, realtimeWindChimeIdleFloorVolume)
    }

    /**
     * Unknown codes, including none, read as idle in the public mode name.
     */
    private fun audioModeName(mode: Int): String =
        when (mode) {
            audioModeSilent -> "silent"
            audioModeAlert -> audioModeAlertPublicName
            audioModeRealtime -> "realtime"
            else -> "idle"
        }

    private fun startSensorWatchdog() {
        // Removing first leaves exactly one tick pending, even when onCreate and onStartCommand
        // both start the watchdog.
        watchdogHandler.removeCallbacks(sensorWatchdog)
        watchdogHandler.postDelayed(sensorWatchdog, sensorWatchdogIntervalMs)
    }

    private fun stopSensorWatchdog() {
        watchdogHandler.removeCallbacks(sensorWatchdog)
    }

    private fun stopAlertOnMotionDetected() {
        // Acts only while an overlay rings and a deadline is set. Motion before the deadline stops
        // the alert and records when; later motion is left to the auto-stop and the watchdog.
        if (alertOverlayPlayer != null) {
            val deadlineAtMs = alertDeadlineAtMs
            if (deadlineAtMs != null) {
                if (System.currentTimeMillis() < deadlineAtMs) {
                    appendBackgroundAlertDebug("motion stop accepted before deadline")
                    recordAcceptedMotionStopTimestampMs(System.currentTimeMillis())
                    stopAlertOverlayLoop(restorePassiveAudio = true)
                } else {
                    appendBackgroundAlertDebug("motion stop ignored after deadline")
                }
            }
        }
    }

    private fun logNoDetectDiagnosticsIfNeeded(silentForMs: Long) {
        // Logs at most every 30 s, only while payloads arrived within the last 15 s and nothing
        // was detected for 90 s. Before the first detection the gap counts from zero, so that
        // check passes.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastNoDetectDiagnosticsLogAtMs < noDetectDiagnosticsIntervalMs) {
            return
        }
        if (lastSensorPayloadAtMs <= 0L ||
            nowMs - lastSensorPayloadAtMs > noDetectDiagnosticsFreshnessMs ||
            nowMs - lastDetectedMotionAtMs < noDetectDiagnosticsNoMotionThresholdMs
        ) {
            return
        }
        lastNoDetectDiagnosticsLogAtMs = nowMs
        appendBackgroundAlertDebug(
            "no-detect diag payloadAge=${nowMs - lastSensorPayloadAtMs}ms sensorSilent=${silentForMs}ms " +
                "linearG=${String.format("%.4f", lastLinearMagnitudeG)} " +
                "noiseFloorG=${String.format("%.4f", lastNoiseFloorG)} " +
                "thresholdG=${String.format("%.4f", lastThresholdG)}",
        )
    }

    /**
     * Any earlier deadline is replaced. A deadline at or before now stops the overlay at once, and
     * a later one posts a runnable for the remaining time.
     */
    private fun scheduleAlertAutoStop(deadlineMs: Long?) {
        cancelAlertAutoStop()
        val deadline = deadlineMs ?: return
        alertDeadlineAtMs = deadline
        val delayMs = deadline - System.currentTimeMillis()
        appendBackgroundAlertDebug("schedule autostop delayMs=$delayMs deadlineMs=$deadline")
        if (delayMs <= 0L) {
            appendBackgroundAlertDebug("autostop immediate")
            stopAlertOverlayLoop(restorePassiveAudio = true)
            return
        }
        val stopRunnable =
            Runnable {
                appendBackgroundAlertDebug("autostop runnable fired")
                stopAlertOverlayLoop(restorePassiveAudio = true)
            }
        alertStopRunnable = stopRunnable
        alertDeadlineHandler.postDelayed(stopRunnable, delayMs)
    }

    /**
     * Clears the runnable and the deadline together, so stopAlertOnMotionDetected and the watchdog
     * both see that no alert deadline is set.
     */
    private fun cancelAlertAutoStop() {
        alertStopRunnable?.let { alertDeadlineHandler.removeCallbacks(it) }
        alertStopRunnable = null
        alertDeadlineAtMs = null
        appendBackgroundAlertDebug("autostop canceled")
    }

    private fun ensureAudioPipelineHealthy() {
        val nowMs = System.currentTimeMillis()
        // The overlay is stopped once its deadline has passed. A stalled overlay is rebuilt only
        // while its deadline is still ahead, and otherwise stopped.
        if (alertOverlayPlayer != null) {
            val deadline = alertDeadlineAtMs
            if (deadline != null && nowMs >= deadline) {
                appendBackgroundAlertDebug("watchdog forced alert timeout transition")
                stopAlertOverlayLoop(restorePassiveAudio = true)
                return
            }
            if (!alertOverlayPlayer.isPlayerPlayingSafely()) {
                if (deadline != null && nowMs < deadline) {
                    appendBackgroundAlertDebug("watchdog rebuilding alert overlay")
                    startAlertOverlayLoop()
                } else {
                    appendBackgroundAlertDebug("watchdog fallback stop alert overlay")
                    stopAlertOverlayLoop(restorePassiveAudio = true)
                }
            }
        }
        // Alert mode has no branch here, so only silent, realtime and idle passive audio get
        // repaired.
        when (audioMode) {
            audioModeSilent -> {
                if (!mediaPlayer.isPlayerPlayingSafely()) {
                    appendBackgroundAlertDebug("watchdog rebuilding silent keepalive")
                    releaseMediaPlayer()
                    startSilentAudioKeepAlive()
                }
            }
            audioModeRealtime -> {
                // A chime that was disabled but still in realtime mode is switched to silence
                // here.
                if (!realtimeWindChimeEnabled) {
                    startSilentAudioKeepAlive()
                } else if (!mediaPlayer.isPlayerPlayingSafely()) {
                    appendBackgroundAlertDebug("watchdog rebuilding realtime audio")
                    releaseMediaPlayer()
                    startRealtimeWindChimePlayback(forceLoopRestart = false)
                }
            }
            audioModeNone -> {
                // Idle means no passive player, for example after a failed create, so passive
                // audio is started again.
                appendBackgroundAlertDebug("watchdog recovering passive audio from idle")
                resumePassiveAudio()
            }
        }
    }

    /**
     * Uses the deprecated request without a listener; the flag records only whether the request
     * was granted.
     */
    private fun ensurePlaybackAudioFocus() {
        if (hasPlaybackAudioFocus) {
            return
        }
        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        @Suppress("DEPRECATION")
        hasPlaybackAudioFocus =
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Abandons only when focus was granted, then clears the flag so the next player asks again.
     */
    private fun abandonPlaybackAudioFocus() {
        if (!hasPlaybackAudioFocus) {
            return
        }
        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(null)
        hasPlaybackAudioFocus = false
    }

    /**
     * isPlaying throws IllegalStateException on a released or broken player, which counts as not
     * playing here, like a null player.
     */
    private fun MediaPlayer?.isPlayerPlayingSafely(): Boolean =
        try {
            this?.isPlaying == true
        } catch (e: IllegalStateException) {
            false
        }

    /**
     * Tapping the ongoing, low-priority notification opens MainActivity; the immutable flag is
     * required on newer Android versions.
     */
    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        val contentIntent =
            PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val title = monitoringNotificationTitle()
        val body = monitoringNotificationBody()
        return NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Notification texts follow the same language choice as the channel.
     */
    private fun monitoringNotificationTitle(): String =
        localizedByLanguage(
            en = "NordeTix is actively monitoring",
            de = "NordeTix uberwacht gerade",
            fr = "NordeTix surveille activement",
            es = "NordeTix esta monitoreando activamente",
            zh = "安心铃正在持续监测",
            ja = "SafeBellが見守り中です",
            ko = "SafeBell이 계속 모니터링 중입니다",
        )

    private fun monitoringNotificationBody(): String =
        localizedByLanguage(
            en = "Activity monitoring stays on in the background. Tap to return to NordeTix.",
            de = "Die Aktivitatserkennung lauft im Hintergrund weiter. Tippen Sie, um zu NordeTix zuruckzukehren.",
            fr = "La surveillance d'activite continue en arriere-plan. Touchez pour revenir a NordeTix.",
            es = "La supervision de actividad sigue activa en segundo plano. Toca para volver a NordeTix.",
            zh = "活动监测会在后台持续运行。点击可返回安心铃。",
            ja = "活動の見守りはバックグラウンドで続いています。タップするとSafeBellに戻れます。",
            ko = "활동 모니터링은 백그라운드에서 계속 실행됩니다. 탭하면 SafeBell로 돌아갑니다.",
        )

    /**
     * Only the exact codes de, fr, es, zh, ja and ko pick a translation; any other code gives
     * English.
     */
    private fun localizedByLanguage(
        en: String,
        de: String,
        fr: String,
        es: String,
        zh: String,
        ja: String,
        ko: String,
    ): String {
        return when (preferredLanguageCode()) {
            "de" -> de
            "fr" -> fr
            "es" -> es
            "zh" -> zh
            "ja" -> ja
            "ko" -> ko
            else -> en
        }
    }

    /**
     * A non-blank locale code stored by the Flutter side wins. Otherwise the first app locale's
     * language is used, then the default locale's.
     */
    private fun preferredLanguageCode(): String {
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        val storedLocaleCode = prefs.getString(preferredLocaleKey, null)
        if (storedLocaleCode != null && !storedLocaleCode.isBlank()) {
            return storedLocaleCode
        }
        val appLocales = resources.configuration.locales
        return appLocales[0]?.language ?: Locale.getDefault().language
    }

    companion object {
        /**
         * Codes for what the passive player plays; the overlay is tracked apart from these.
         */
        private const val audioModeNone = 0
        private const val audioModeSilent = 1
        private const val audioModeAlert = 2
        private const val audioModeRealtime = 3
        private const val audioModeAlertPublicName = "alert"
        /**
         * Starting volumes: 0.05 for the alert ring and 0.5 for the chime setting.
         */
        private const val defaultAlertVolume = 0.05f
        private const val defaultRealtimeWindChimeVolume = 0.5f
        private const val nativeHeartbeatIntervalMs = 5 * 60 * 1000L
        private const val nativeHeartbeatRetryIntervalMs = 60 * 1000L
        private const val nativeHeartbeatTimeoutMs = 10 * 1000
        /**
         * The watchdog period and the silence limit are both 5 s, so one silent tick means no
         * sensor data for at least one full period.
         */
        private const val sensorWatchdogIntervalMs = 5 * 1000L
        private const val sensorHeartbeatTimeoutMs = 5 * 1000L
        private const val sensorFullRestartThreshold = 3
        private const val noDetectDiagnosticsIntervalMs = 30 * 1000L
        private const val noDetectDiagnosticsFreshnessMs = 15 * 1000L
        private const val noDetectDiagnosticsNoMotionThresholdMs = 90 * 1000L
        private const val wakeupCooldownMs = 5 * 1000L
        private const val realtimeWindChimeFadeDurationMs = 5_000L
        /**
         * Low enough to be inaudible while keeping the chime player running.
         */
        private const val realtimeWindChimeIdleFloorVolume = 0.0001f
        private const val realtimeWindChimePrefsName = "nordetix_running_audio"
        private const val realtimeWindChimePrefsKey =
            "running_realtime_wind_chime_enabled_v1"
        private const val realtimeWindChimeVolumePrefsKey =
            "running_realtime_wind_chime_volume_v1"
        /**
         * The debug log keeps the newest 120 lines.
         */
        private const val maxDebugLines = 120
        const val notificationChannelId = "nordetix_motion_foreground"
        const val notificationId = 2204
        private val actionPrefix: String = "cn.nordetix.lucky.action"
        const val extraHeartbeatBaseUrl = "extra_heartbeat_base_url"
        const val extraHeartbeatDeviceId = "extra_heartbeat_device_id"
        const val extraHeartbeatAccessToken = "extra_heartbeat_access_token"
        const val extraHeartbeatAppVersion = "extra_heartbeat_app_version"
        const val extraHeartbeatLocaleCode = "extra_heartbeat_locale_code"
        const val extraAlertVolume = "extra_alert_volume"
        const val extraScreenGuardEnabled = "extra_screen_guard_enabled"
        const val extraRealtimeWindChimeEnabled = "extra_realtime_wind_chime_enabled"
        const val extraRealtimeWindChimeVolume = "extra_realtime_wind_chime_volume"
        const val extraAlertDeadlineMs = "extra_alert_deadline_ms"
        val actionStartAlertAudio: String = "$actionPrefix.START_ALERT_AUDIO"
        val actionStopAlertAudio: String = "$actionPrefix.STOP_ALERT_AUDIO"
        val actionSetAlertVolume: String = "$actionPrefix.SET_ALERT_VOLUME"
        val actionSetScreenGuardEnabled: String = "$actionPrefix.SET_SCREEN_GUARD_ENABLED"
        val actionSetRealtimeWindChimeEnabled: String = "$actionPrefix.SET_REALTIME_WIND_CHIME_ENABLED"
        val actionSetRealtimeWindChimeVolume: String = "$actionPrefix.SET_REALTIME_WIND_CHIME_VOLUME"
        val actionConfigureNativeHeartbeat: String = "$actionPrefix.CONFIGURE_NATIVE_HEARTBEAT"
        val actionPausePassiveAudioForForegroundAlert: String =
            "$actionPrefix.PAUSE_PASSIVE_AUDIO_FOR_FOREGROUND_ALERT"
        val actionResumePassiveAudioAfterForegroundAlert: String =
            "$actionPrefix.RESUME_PASSIVE_AUDIO_AFTER_FOREGROUND_ALERT"

        /**
         * Set in onCreate and cleared in onDestroy; volatile so other threads see the current
         * value.
         */
        @Volatile
        var isRunning: Boolean = false
            private set

        /**
         * True while an overlay player exists, so the public mode reads alert even though
         * audioMode names the passive sound.
         */
        @Volatile
        private var alertOverlayActive: Boolean = false

        /**
         * Updated whenever either player changes, for readers outside the service.
         */
        @Volatile
        var currentAudioModeName: String = "idle"
            private set

        /**
         * Written when motion stops an alert before its deadline, and cleared when it is consumed.
         */
        @Volatile
        private var acceptedMotionStopTimestampMs: Long? = null

        /**
         * SimpleDateFormat is not thread-safe; it is used only inside the synchronized append
         * below.
         */
        private val debugTimeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

        private val debugLogLines = ArrayDeque<String>()

        /**
         * Synchronized on the companion with the snapshot reader. When the log grows past 120
         * lines, the oldest lines are dropped.
         */
        @Synchronized
        private fun appendBackgroundAlertDebug(message: String) {
            debugLogLines.addLast("${debugTimeFormat.format(Date())} $message")
            while (debugLogLines.size > maxDebugLines) {
                debugLogLines.removeFirst()
            }
        }

        @Synchronized
        private fun recordAcceptedMotionStopTimestampMs(epochMs: Long) {
            acceptedMotionStopTimestampMs = epochMs
        }

        /**
         * The overlay flag wins over the stored name, so callers see alert whenever a ring is
         * active.
         */
        fun backgroundAlertAudioModeName(): String {
            if (alertOverlayActive) {
                return audioModeAlertPublicName
            }
            return currentAudioModeName
        }

        @Synchronized
        fun backgroundAlertDebugLogSnapshot(): List<String> = debugLogLines.toList()

        @Synchronized
        fun consumeAcceptedMotionStopTimestampMs(): Long? {
            val timestampMs = acceptedMotionStopTimestampMs
            acceptedMotionStopTimestampMs = null
            return timestampMs
        }

        /**
         * Same precedence as the service's own loader, for callers that hold only a Context.
         */
        fun getRealtimeWindChimeVolume(context: Context): Float {
            val prefs = context.getSharedPreferences(realtimeWindChimePrefsName, Context.MODE_PRIVATE)
            return when {
                prefs.contains(realtimeWindChimeVolumePrefsKey) ->
                    prefs.getFloat(realtimeWindChimeVolumePrefsKey, defaultRealtimeWindChimeVolume)
                        .coerceIn(0f, 1f)
                prefs.contains(realtimeWindChimePrefsKey) ->
                    if (prefs.getBoolean(realtimeWindChimePrefsKey, false)) {
                        defaultRealtimeWindChimeVolume
                    } else {
                        0f
                    }
                else -> defaultRealtimeWindChimeVolume
            }
        }

        /**
         * Defaults to enabled when nothing is stored, as in the service.
         */
        fun isRealtimeWindChimeEnabled(context: Context): Boolean =
            context.getSharedPreferences(realtimeWindChimePrefsName, Context.MODE_PRIVATE)
                .getBoolean(realtimeWindChimePrefsKey, true)

        /**
         * Only stores the flag; a running service picks it up on its next plain start command.
         */
        fun persistRealtimeWindChimeEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(realtimeWindChimePrefsName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(realtimeWindChimePrefsKey, enabled)
                .apply()
        }

        /**
         * The volume is clamped to 0..1 before it is stored.
         */
        fun persistRealtimeWindChimeVolume(context: Context, volume: Float) {
            val clampedVolume = volume.coerceIn(0f, 1f)
            context.getSharedPreferences(realtimeWindChimePrefsName, Context.MODE_PRIVATE)
                .edit()
                .putFloat(realtimeWindChimeVolumePrefsKey, clampedVolume)
                .apply()
        }
    }
}
