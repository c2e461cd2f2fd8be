/*
 * Connects a Flutter UI to native door-motion code through three channels registered when the
 * engine is configured: an event stream fed by DoorMotionStreamHandler, a control method channel,
 * and an attestation channel whose calls go straight to PlatformAttestationBridge. Most control
 * calls either update DoorMotionEngine or build an Intent carrying an action and extras for
 * DoorMotionForegroundService. That Intent is delivered through
 * ContextCompat.startForegroundService, and Dart gets its reply at once without waiting for the
 * service. Notification permission is the one asynchronous path: its MethodChannel.Result is held
 * in a field until onRequestPermissionsResult answers it. A short ding is played here directly,
 * with its MediaPlayer kept in a field so a later call can release it.
 */
package cn.nordetix.lucky

import android.Manifest
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.PermissionChecker
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import notifications.NotificationManagerWrapper

class MainActivity : FlutterActivity() {
    private val eventChannelName = "door_motion/events"
    private val controlChannelName = "door_motion/control"
    private val attestationChannelName = "nordetix/attestation"
    /**
     * Consent counts as given when either key holds true. The first form carries the prefix the
     * Flutter shared_preferences plugin adds to its keys, and the second is the bare name.
     */
    private val privacyConsentKeys = listOf(
        "flutter.first_run_setup_completed_v1",
        "first_run_setup_completed_v1",
    )

    /**
     * Both bridges are created lazily on first use in configureFlutterEngine, and each is built
     * from the application context rather than the activity.
     */
    private val streamHandler by lazy { createStreamHandler(this) }
    private val platformAttestationBridge by lazy { createPlatformAttestationBridge(this) }
    /**
     * Marks this activity's notification request so onRequestPermissionsResult can recognise it;
     * results with any other code are ignored.
     */
    private val notificationPermissionRequestCode = 4107
    /**
     * Written to notificationPrefsName once the system dialog has been shown, so
     * notificationPermissionState can tell a first ask from a later one.
     */
    private val notificationRequestedKey = "notification_permission_requested_v1"
    private val notificationPrefsName = "nordetix_permissions"
    private val flutterPrefsName = "FlutterSharedPreferences"
    /**
     * Holds the Dart reply for a notification request that is still waiting on the system dialog.
     * At most one is kept, and it is set to null as soon as it is answered.
     */
    private var pendingNotificationPermissionResult: MethodChannel.Result? = null
    /**
     * The current ding player, or null when none is playing; each playDingOnce call replaces it.
     */
    private var dingPlayer: MediaPlayer? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName).setStreamHandler(streamHandler)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            controlChannelName,
        ).setMethodCallHandler { call, result ->
            handleControlCall(call, result)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            attestationChannelName,
        ).setMethodCallHandler { call, result ->
            handleAttestationCall(call, result)
        }
    }

    /**
     * The grant array is never read. The reply is recomputed through notificationPermissionState,
     * which also reflects whether notifications are enabled for the app.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != notificationPermissionRequestCode) {
            return
        }
        // The field is cleared before replying, so a repeated callback cannot answer the same
        // Result twice; when nothing is pending the callback does nothing.
        val pending = pendingNotificationPermissionResult
        pendingNotificationPermissionResult = null
        pending?.success(notificationPermissionState())
    }

    /**
     * Dispatches control calls by name. Every branch except requestNotificationPermission replies
     * synchronously, and unknown names get notImplemented.
     */
    private fun handleControlCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // A missing argument becomes null and is passed to updateConfig as null. Number is
                // used so that a Dart int or a double both convert; for example, thresholdG sent
                // as 2 arrives as an Integer and becomes 2.0f.
                val thresholdG = call.argument<Number>("thresholdG")?.toFloat()
                val cooldownMs = call.argument<Number>("cooldownMs")?.toLong()
                val activeWindowMs = call.argument<Number>("activeWindowMs")?.toLong()
                DoorMotionEngine.updateConfig(thresholdG, cooldownMs, activeWindowMs)
                // Unlike updateConfig below, start also launches the service, after the new config
                // has been applied.
                startDoorMotionService()
                result.success(null)
            }
            "resetCount" -> {
                DoorMotionEngine.resetCount()
                result.success(null)
            }
            "stop" -> {
                // Stops the service outright; no action intent is sent to it first.
                stopService(Intent(applicationContext, DoorMotionForegroundService::class.java))
                result.success(null)
            }
            "getState" -> result.success(DoorMotionForegroundService.isRunning)
            "getConfig" -> result.success(DoorMotionEngine.config)
            "updateConfig" -> {
                val thresholdG = call.argument<Number>("thresholdG")?.toFloat()
                val cooldownMs = call.argument<Number>("cooldownMs")?.toLong()
                val activeWindowMs = call.argument<Number>("activeWindowMs")?.toLong()
                DoorMotionEngine.updateConfig(thresholdG, cooldownMs, activeWindowMs)
                result.success(null)
            }
            "startForegroundService" -> {
                startDoorMotionService()
                result.success(null)
            }
            "stopForegroundService" -> {
                stopService(Intent(applicationContext, DoorMotionForegroundService::class.java))
                result.success(null)
            }
            "configureNativeHeartbeat" -> {
                // A missing string becomes empty and a missing localeCode becomes "en"; all five
                // values are forwarded as given.
                val baseUrl = call.argument<String>("baseUrl").orEmpty()
                val deviceId = call.argument<String>("deviceId").orEmpty()
                val accessToken = call.argument<String>("accessToken").orEmpty()
                val appVersion = call.argument<String>("appVersion").orEmpty()
                val localeCode = call.argument<String>("localeCode") ?: "en"
                configureNativeHeartbeat(baseUrl, deviceId, accessToken, appVersion, localeCode)
                result.success(null)
            }
            "consumeAcceptedMotionStopTimestampMs" -> {
                result.success(DoorMotionForegroundService.consumeAcceptedMotionStopTimestampMs())
            }
            "getScreenOffTimeoutMs" ->
                result.success(getScreenOffTimeoutMs())
            "requestIgnoreBatteryOptimizations" -> {
                requestIgnoreBatteryOptimizations()
                result.success(null)
            }
            "setRealtimeWindChimeEnabled" -> {
                // A missing flag means disabled here, whereas setScreenGuardEnabled below treats a
                // missing flag as enabled.
                val enabled = call.argument<Boolean>("enabled") ?: false
                setRealtimeWindChimeEnabled(enabled)
                result.success(null)
            }
            "setRealtimeWindChimeVolume" -> {
                // A missing volume defaults to 0.5, compared with 0.05 for the background alert
                // volume below.
                val volume = call.argument<Number>("volume")?.toFloat() ?: 0.5f
                setRealtimeWindChimeVolume(volume)
                result.success(null)
            }
            "getRealtimeWindChimeEnabled" -> {
                result.success(
                    DoorMotionForegroundService.isRealtimeWindChimeEnabled(applicationContext),
                )
            }
            "getRealtimeWindChimeVolume" -> {
                result.success(
                    DoorMotionForegroundService.getRealtimeWindChimeVolume(applicationContext),
                )
            }
            "isIgnoringBatteryOptimizations" ->
                result.success(isIgnoringBatteryOptimizations())
            "getNotificationPermissionState" ->
                result.success(notificationPermissionState())
            "requestNotificationPermission" -> {
                // No reply is sent in this branch. requestNotificationPermission answers either
                // immediately or, when the dialog is shown, later from onRequestPermissionsResult.
                requestNotificationPermission(result)
            }
            "setScreenGuardEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: true
                setScreenGuardEnabled(enabled)
                result.success(null)
            }
            "setBackgroundAlertVolume" -> {
                val volume = call.argument<Number>("volume")?.toFloat() ?: 0.05f
                setBackgroundAlertVolume(volume)
                result.success(null)
            }
            "playDingOnce" -> {
                playDingOnce()
                result.success(null)
            }
            "startBackgroundAlertAudio" -> {
                val deadlineMs = call.argument<Number>("deadlineMs")?.toLong()
                startBackgroundAlertAudio(deadlineMs)
                result.success(null)
            }
            "stopBackgroundAlertAudio" -> {
                stopBackgroundAlertAudio()
                result.success(null)
            }
            "pausePassiveAudioForForegroundAlert" -> {
                pausePassiveAudioForForegroundAlert()
                result.success(null)
            }
            "resumePassiveAudioAfterForegroundAlert" -> {
                resumePassiveAudioAfterForegroundAlert()
                result.success(null)
            }
            "getBackgroundAlertDebugLog" -> {
                result.success(DoorMotionForegroundService.backgroundAlertDebugLogSnapshot())
            }
            "getBackgroundAlertAudioMode" -> {
                result.success(DoorMotionForegroundService.backgroundAlertAudioModeName())
            }
            "isForegroundServiceRunning" ->
                result.success(DoorMotionForegroundService.isRunning)
            else -> result.notImplemented()
        }
    }

    /**
     * Every attestation call, including an unknown method name, is handed to the bridge together
     * with its Result, so the bridge must answer it.
     */
    private fun handleAttestationCall(call: MethodCall, result: MethodChannel.Result) {
        platformAttestationBridge.handle(call, result)
    }

    /**
     * Starting as a foreground service lets the start go through while the app is in the
     * background on newer Android versions; the service must then call startForeground promptly.
     */
    private fun startDoorMotionService() {
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java)
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * The service receives each action intent in its start command. This intent is sent even when
     * the service isn't running.
     */
    private fun stopBackgroundAlertAudio() {
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionStopAlertAudio
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * This is skipped when the service isn't running, so pausing or resuming passive audio never
     * starts the service.
     */
    private fun pausePassiveAudioForForegroundAlert() {
        if (!DoorMotionForegroundService.isRunning) {
            return
        }
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionPausePassiveAudioForForegroundAlert
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun resumePassiveAudioAfterForegroundAlert() {
        if (!DoorMotionForegroundService.isRunning) {
            return
        }
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionResumePassiveAudioAfterForegroundAlert
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * The flag travels only as an extra alongside the action; nothing is persisted here.
     */
    private fun setScreenGuardEnabled(enabled: Boolean) {
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionSetScreenGuardEnabled
            putExtra(DoorMotionForegroundService.extraScreenGuardEnabled, enabled)
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun setBackgroundAlertVolume(volume: Float) {
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionSetAlertVolume
            // The value is clamped to 0..1 before sending; for example, 1.3 is sent as 1.0 and
            // -0.2 as 0.0.
            putExtra(DoorMotionForegroundService.extraAlertVolume, volume.coerceIn(0f, 1f))
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun setRealtimeWindChimeEnabled(enabled: Boolean) {
        // The flag is persisted first, so a value set while the service is stopped is still
        // stored. The intent only updates a service that is already running.
        DoorMotionForegroundService.persistRealtimeWindChimeEnabled(applicationContext, enabled)
        if (!DoorMotionForegroundService.isRunning) {
            return
        }
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionSetRealtimeWindChimeEnabled
            putExtra(DoorMotionForegroundService.extraRealtimeWindChimeEnabled, enabled)
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun setRealtimeWindChimeVolume(volume: Float) {
        DoorMotionForegroundService.persistRealtimeWindChimeVolume(applicationContext, volume)
        // Setting a volume also stores the chime as enabled.
        DoorMotionForegroundService.persistRealtimeWindChimeEnabled(applicationContext, true)
        if (!DoorMotionForegroundService.isRunning) {
            return
        }
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionSetRealtimeWindChimeVolume
            putExtra(DoorMotionForegroundService.extraRealtimeWindChimeVolume, volume.coerceIn(0f, 1f))
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun startBackgroundAlertAudio(deadlineMs: Long?) {
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionStartAlertAudio
            // Without a deadline argument no extra is added, so the service sees the key as absent
            // rather than as zero.
            deadlineMs?.let { putExtra(DoorMotionForegroundService.extraAlertDeadlineMs, it) }
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * Settings.System.getInt throws when the setting is absent. Any failure yields 30_000 ms,
     * which is 30 seconds.
     */
    private fun getScreenOffTimeoutMs(): Int {
        return try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch (_: Exception) {
            30_000
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Returns one of three strings. "granted" means posting is allowed and app notifications are
     * on. "denied" is returned below Android 13, where no runtime prompt exists, and also when the
     * permission is held but notifications are switched off. Otherwise the result depends on
     * whether the dialog was already shown.
     */
    private fun notificationPermissionState(): String {
        if (isNotificationPermissionGranted()) return "granted"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "denied"
        // Reaching this line means the permission is held but app notifications are disabled,
        // which a permission dialog cannot change.
        if (hasRuntimeNotificationPermission()) return "denied"

        val prefs = getSharedPreferences(notificationPrefsName, MODE_PRIVATE)
        val hasRequested = prefs.getBoolean(notificationRequestedKey, false)
        // Already asked once and the system no longer offers a rationale: treat as permanently denied.
        return if (hasRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            "denied"
        } else {
            "requestable"
        }
    }

    /**
     * Both parts must hold: the runtime permission, which is treated as held before Android 13,
     * and the app-level switch from areNotificationsEnabled. For example, permission granted but
     * notifications turned off in settings gives false.
     */
    private fun isNotificationPermissionGranted(): Boolean {
        val hasPostNotifications =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PermissionChecker.PERMISSION_GRANTED
        val notificationsEnabled = NotificationManagerWrapper(this).notificationManager.areNotificationsEnabled()
        return hasPostNotifications && notificationsEnabled
    }

    /**
     * Checks only the runtime permission and ignores the app-level switch. This lets callers tell
     * "permission held but notifications off" apart from "permission missing".
     */
    private fun hasRuntimeNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PermissionChecker.PERMISSION_GRANTED
    }

    /**
     * contains guards the lookup, so a missing key counts as no consent; a stored false also
     * counts as no consent.
     */
    private fun hasAcceptedPrivacyConsent(): Boolean {
        val prefs = getSharedPreferences(flutterPrefsName, MODE_PRIVATE)
        return privacyConsentKeys.any { key ->
            prefs.contains(key) && prefs.getBoolean(key, false)
        }
    }

    /**
     * The checks run in this order, and each early exit replies at once without a dialog: missing
     * consent, Android below 13, already granted, permission held but notifications off, or a
     * state other than "requestable".
     */
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        // Without recorded consent the dialog is never shown, and Dart gets "denied".
        if (!hasAcceptedPrivacyConsent()) {
            result.success("denied")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(if (isNotificationPermissionGranted()) "granted" else "denied")
            return
        }

        if (isNotificationPermissionGranted()) {
            result.success("granted")
            return
        }

        if (hasRuntimeNotificationPermission()) {
            result.success("denied")
            return
        }

        if (notificationPermissionState() != "requestable") {
            result.success("denied")
            return
        }

        // A caller still waiting on an earlier request is answered with the current state before
        // it is replaced, so no Result is left unanswered.
        pendingNotificationPermissionResult?.success(notificationPermissionState())
        pendingNotificationPermissionResult = result
        // The flag is written before the dialog opens. apply updates the in-memory preferences at
        // once and writes to disk in the background, and the flag is only read on later checks.
        getSharedPreferences(notificationPrefsName, MODE_PRIVATE)
            .edit()
            .putBoolean(notificationRequestedKey, true)
            .apply()
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            notificationPermissionRequestCode,
        )
    }

    /**
     * Any previous ding is released first, so a repeated call restarts the sound rather than
     * overlapping it. Focus is requested as transient with ducking allowed and no listener, and it
     * is abandoned once playback completes or fails.
     */
    private fun playDingOnce() {
        try {
            dingPlayer?.release()
            dingPlayer = null
            val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
            audioManager?.requestAudioFocus(
                null,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
            // The alarm stream goes to create, since a stream type set after prepare is ignored.
            val player =
                MediaPlayer.create(
                    applicationContext,
                    R.raw.dingdingding,
                    AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build(),
                    AudioManager.AUDIO_SESSION_ID_GENERATE,
                ) ?: return
            player.isLooping = false
            // A fixed low volume, separate from the value sent by setBackgroundAlertVolume.
            player.setVolume(0.05f, 0.05f)
            player.setOnCompletionListener { completedPlayer ->
                try {
                    completedPlayer.release()
                } catch (_: Exception) {
                }
                audioManager?.abandonAudioFocus(null)
                // The field is cleared only if it still refers to this player, because a newer
                // call may already have replaced it.
                if (dingPlayer == completedPlayer) {
                    dingPlayer = null
                }
            }
            player.setOnErrorListener { errorPlayer, _, _ ->
                try {
                    errorPlayer.release()
                } catch (_: Exception) {
                }
                audioManager?.abandonAudioFocus(null)
                if (dingPlayer == errorPlayer) {
                    dingPlayer = null
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.start()
            // The player is stored only after start returns; any exception above leaves the field
            // null.
            dingPlayer = player
        } catch (_: Exception) {
            dingPlayer = null
        }
    }

    /**
     * Returns early when the app is already exempt. Otherwise it opens the system prompt for this
     * package and returns without waiting for the user's choice.
     */
    private fun requestIgnoreBatteryOptimizations() {
        if (isIgnoringBatteryOptimizations()) return
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    /**
     * Starts the service first if it isn't running, then sends the configure intent with all five
     * values, including the access token, as Intent extras.
     */
    private fun configureNativeHeartbeat(
        baseUrl: String,
        deviceId: String,
        accessToken: String,
        appVersion: String,
        localeCode: String,
    ) {
        if (!DoorMotionForegroundService.isRunning) {
            startDoorMotionService()
        }
        val intent = Intent(applicationContext, DoorMotionForegroundService::class.java).apply {
            action = DoorMotionForegroundService.actionConfigureNativeHeartbeat
            putExtra(DoorMotionForegroundService.extraHeartbeatBaseUrl, baseUrl)
            putExtra(DoorMotionForegroundService.extraHeartbeatDeviceId, deviceId)
            putExtra(DoorMotionForegroundService.extraHeartbeatAccessToken, accessToken)
            putExtra(DoorMotionForegroundService.extraHeartbeatAppVersion, appVersion)
            putExtra(DoorMotionForegroundService.extraHeartbeatLocaleCode, localeCode)
        }
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    /**
     * Only the application context is taken from the activity, for both this factory and the
     * attestation one below.
     */
    private fun createStreamHandler(activity: MainActivity): DoorMotionStreamHandler {
        return DoorMotionStreamHandler(activity.applicationContext)
    }

    private fun createPlatformAttestationBridge(activity: MainActivity): PlatformAttestationBridge {
        return PlatformAttestationBridge(activity.applicationContext)
    }
}
