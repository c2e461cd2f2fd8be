package cn.nordetix.lucky

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.SensorBuilder
import java.time.Duration

/** A channel's error reply. */
data class ChannelError(val code: String, val message: String?, val details: Any?) {
    override fun toString() = "error $code $message"
}

/** The reply of a channel call that answers notImplemented. */
object NotImplemented {
    override fun toString() = "notImplemented"
}

/** What a call returns while its reply has not come yet. */
object Pending {
    override fun toString() = "pending"
}

/**
 * The host's part under Robolectric: launches MainActivity, gives the device an accelerometer,
 * lets MediaPlayer accept every data source, delivers the app's service intents to
 * DoorMotionForegroundService and plays the Flutter side of the channels.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val sensorManager = app.getSystemService(SensorManager::class.java)!!
    val accelerometer: Sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    val activity: MainActivity
    var service: ServiceController<DoorMotionForegroundService>? = null
        private set
    val events = mutableListOf<Any?>()
    var onReply: (String, Any?) -> Unit = { _, _ -> }
    var onEvent: (Any?) -> Unit = {}
    private var startId = 0
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        shadowOf(sensorManager).addSensor(accelerometer)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls a method channel's handler as Flutter would; returns its reply, or Pending. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = Pending
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = answer(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(ChannelError(errorCode, errorMessage, errorDetails))
            override fun notImplemented() = answer(NotImplemented)
            private fun answer(value: Any?) {
                reply = value
                onReply(method, value)
            }
        }
        messenger.methodHandlers.getValue(channel)!!.onMethodCall(MethodCall(method, arguments), result)
        settle()
        return reply
    }

    fun control(method: String, arguments: Map<String, Any?>? = null) = call("door_motion/control", method, arguments)

    fun listen() {
        messenger.streamHandlers.getValue("door_motion/events")!!.onListen(null, EventChannel.EventSink { event ->
            events.add(event)
            onEvent(event)
        })
    }

    fun cancel() = messenger.streamHandlers.getValue("door_motion/events")!!.onCancel(null)

    fun sensor(ax: Float, ay: Float, az: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(ax, ay, az))
                .setTimestamp(System.nanoTime()).build(),
        )
        settle()
    }

    /** Lets device time pass and gives background threads a moment to finish. */
    fun passTime(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(500)
        settle()
    }

    /** Writes a shared preference as Flutter's shared_preferences does. */
    fun pref(prefsName: String, key: String, value: String) {
        val editor = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        when {
            value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
            value.toLongOrNull() != null -> editor.putLong(key, value.toLong())
            value.toFloatOrNull() != null -> editor.putFloat(key, value.toFloat())
            else -> editor.putString(key, value)
        }
        editor.commit()
    }

    /** Answers the activity's last permission request as the system dialog would. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { answer },
        )
        settle()
    }

    fun screenOffTimeout(ms: Int) = Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, ms)

    fun notificationsEnabled(enabled: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    fun batteryExempt(exempt: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, exempt)

    /** Runs posted work and plays the system for the services that the app started or stopped. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            val started: Intent? = shadowOf(app).nextStartedService
            if (started != null) {
                deliver(started)
            } else if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                service = null
            } else {
                break
            }
            looper.idle()
        }
    }

    private fun deliver(intent: Intent) {
        startId += 1
        val running = service
        service = if (running == null) {
            Robolectric.buildService(DoorMotionForegroundService::class.java, intent).create().startCommand(0, startId)
        } else {
            running.withIntent(intent).startCommand(0, startId)
        }
    }

    /** Stops what the app left running, since the engine and the service's state are process-wide. */
    fun close() {
        cancel()
        service?.destroy()
        service = null
        DoorMotionEngine.stop()
        DoorMotionEngine.resetCount()
        DoorMotionEngine.updateConfig(0.006f, 1200L, 700L)
        DoorMotionForegroundService.consumeAcceptedMotionStopTimestampMs()
    }
}
