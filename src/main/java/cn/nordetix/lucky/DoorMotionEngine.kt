/*
 * Turns accelerometer readings into motion events. Each reading updates a slow-moving gravity
 * estimate, and the rest of the reading, in g, is compared with a threshold under a cooldown.
 * Readings that fall below a noise band feed a running mean and variance. The start method
 * registers the sensor and resets the filter state, while updateConfig clamps tuning values that
 * every later event reads. Each reading builds a snapshot map that is posted to every registered
 * MotionListener on the main looper.
 */
package cn.nordetix.lucky

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import events.MotionListener
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.sqrt

object DoorMotionEngine : SensorEventListener {
    private const val sensorDelay = SensorManager.SENSOR_DELAY_GAME
    /**
     * Each reading moves the gravity estimate 8% toward the raw value, so slow tilt is absorbed
     * and quick jolts stay in the residual.
     */
    private const val baselineAlpha = 0.08f
    private const val noiseAlpha = 0.04f

    /**
     * Listeners can be added or removed from other threads while onSensorChanged iterates, and
     * adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<MotionListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    @Volatile
    private var running = false

    private val gravity = FloatArray(3)
    private var gravityInitialized = false
    private var lastTriggerMs = 0L
    /**
     * Grows only on detections and is cleared only by resetCount, so it survives stop and start.
     */
    private var eventCount = 0

    private var noiseMeanG = 0f
    private var noiseVarianceG = 0f
    private var noiseInitialized = false
    private var lastSensorEventRealtimeMs = 0L

    @Volatile
    private var triggerThreshold = 0.006f
    @Volatile
    private var cooldownMs = 1200L
    @Volatile
    private var activeWindowMs = 700L

    val isRunning: Boolean
        get() = running

    val config: Map<String, Any>
        get() = mapOf(
            "thresholdG" to triggerThreshold,
            "cooldownMs" to cooldownMs,
            "activeWindowMs" to activeWindowMs,
        )

    fun addListener(listener: MotionListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: MotionListener) {
        listeners.remove(listener)
    }

    fun resetCount() {
        eventCount = 0
    }

    /**
     * Gives Long.MAX_VALUE when stopped or when no timestamp is set. Otherwise it gives the time
     * since the last reading or registration, so 12500 minus 10000 gives 2500.
     */
    fun sensorSilenceDurationMs(nowMs: Long = SystemClock.elapsedRealtime()): Long {
        if (!running) return Long.MAX_VALUE
        val last = lastSensorEventRealtimeMs
        if (last <= 0) return Long.MAX_VALUE
        return nowMs - last
    }

    /** 重新注册传感器回调。 */
    fun refreshSensorRegistration() {
        if (!running) return
        val manager = sensorManager ?: return
        val sensor = accelerometer ?: return
        // The sensor is dropped before it is registered again so that this listener stays bound to
        // it once. The silence timer then restarts from this moment.
        manager.unregisterListener(this, sensor)
        manager.registerListener(this, sensor, sensorDelay)
        lastSensorEventRealtimeMs = SystemClock.elapsedRealtime()
    }

    fun start(context: Context) {
        // A second start call is ignored. A missing sensor throws before any state changes.
        if (running) return
        val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: throw IllegalStateException("Accelerometer is unavailable on this device")

        sensorManager = manager
        accelerometer = sensor
        gravityInitialized = false
        noiseInitialized = false
        noiseMeanG = 0f
        noiseVarianceG = 0f
        lastSensorEventRealtimeMs = 0L
        lastTriggerMs = 0L

        manager.registerListener(this, sensor, sensorDelay)
        // Seeds the silence clock at registration, so a sensor that never reports still shows a
        // growing silence.
        lastSensorEventRealtimeMs = SystemClock.elapsedRealtime()
        running = true
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        accelerometer = null
        lastSensorEventRealtimeMs = 0L
        running = false
    }

    fun updateConfig(threshold: Float?, cooldown: Long?, window: Long?) {
        // Values are clamped to a range, so 5.0 becomes 2.0. A null leaves the current value
        // unchanged.
        if (threshold != null) triggerThreshold = threshold.coerceIn(0.0005f, 2.0f)
        if (cooldown != null) cooldownMs = cooldown.coerceIn(200, 10000)
        if (window != null) activeWindowMs = window.coerceIn(100, 5000)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        lastSensorEventRealtimeMs = SystemClock.elapsedRealtime()
        val ax = event.values[0]
        val ay = event.values[1]
        val az = event.values[2]

        // The first reading only seeds gravity and is never tested for detection.
        if (!gravityInitialized) {
            gravity[0] = ax
            gravity[1] = ay
            gravity[2] = az
            gravityInitialized = true
            return
        }

        gravity[0] = baselineAlpha * ax + (1f - baselineAlpha) * gravity[0]
        gravity[1] = baselineAlpha * ay + (1f - baselineAlpha) * gravity[1]
        gravity[2] = baselineAlpha * az + (1f - baselineAlpha) * gravity[2]

        val lxg = ax - gravity[0]
        val lyg = ay - gravity[1]
        val lzg = az - gravity[2]
        // Residual magnitude divided by standard gravity. A residual of (0.981, 0, 0) gives about
        // 0.1 g.
        val linearG = (sqrt((lxg * lxg + lyg * lyg + lzg * lzg).toDouble()) / SensorManager.GRAVITY_EARTH).toFloat()

        val nowMs = SystemClock.elapsedRealtime()
        // Both comparisons are strict. After start, lastTriggerMs is 0, so the cooldown is
        // measured from boot time.
        val detected = linearG > triggerThreshold && (nowMs - lastTriggerMs) > cooldownMs
        if (detected) {
            lastTriggerMs = nowMs
            eventCount++
        }

        // Stays true for activeWindowMs after the last trigger, including the triggering reading
        // itself.
        val active = nowMs - lastTriggerMs <= activeWindowMs
        val noiseBand = triggerThreshold * 2.5f
        // The default threshold of 0.006 gives a 0.015 g band. Detections and larger jolts are
        // kept out of the noise statistics.
        if (!detected && linearG <= noiseBand) {
            if (!noiseInitialized) {
                noiseMeanG = linearG
                noiseVarianceG = 0f
                noiseInitialized = true
            } else {
                val delta = linearG - noiseMeanG
                noiseMeanG += noiseAlpha * delta
                // Exponentially weighted variance that pairs with the mean update above.
                noiseVarianceG = (1f - noiseAlpha) * (noiseVarianceG + noiseAlpha * delta * delta)
            }
        }

        val noiseStdG = sqrt(noiseVarianceG)
        // A mean of 0.002 and a standard deviation of 0.001 give a floor of 0.005 g.
        val noiseFloorG = noiseMeanG + (3f * noiseStdG)

        val payload = mapOf(
            "ax" to ax,
            "ay" to ay,
            "az" to az,
            "linearG" to linearG,
            "detected" to detected,
            "active" to active,
            "eventCount" to eventCount,
            "thresholdG" to triggerThreshold,
            "cooldownMs" to cooldownMs,
            "noiseReady" to noiseInitialized,
            "noiseMeanG" to noiseMeanG,
            "noiseStdG" to noiseStdG,
            "noiseFloorG" to noiseFloorG,
            "serviceRunning" to running,
            "timestampMs" to System.currentTimeMillis(),
        )

        // Every listener receives the same map, delivered on the main looper.
        listeners.forEach { listener ->
            mainHandler.post { listener.onMotionData(payload) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
