/*
 * Checks monitoring through AppHost. It covers the resources the foreground service holds and
 * detection events under the threshold, cooldown and active window. It also covers config
 * clamping, the sensor watchdog, screen wake-ups and the localized notification. Samples are raw
 * accelerometer values around 9.81, and time moves through the host's looper, so every interval in
 * the asserts is looper time.
 */
package cn.nordetix.lucky

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonitoringJobsTest : HostTest() {
    /**
     * Counts only the payloads flagged as detected; samples that detect nothing also produce
     * payloads.
     */
    private fun detected() = host.events.count { (it as Map<*, *>)["detected"] == true }

    @Test
    fun foregroundServiceHoldsItsPartsUntilStopped() {
        host.control("startForegroundService")
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val wakeLock = service.field<PowerManager.WakeLock>("wakeLock")
        assertTrue(wakeLock.isHeld)
        assertTrue(shadowOf(host.app).registeredReceivers.any { it.broadcastReceiver is ScreenOffReceiver })
        // The engine object itself is the registered sensor listener.
        assertTrue(shadowOf(host.sensorManager).hasListener(DoorMotionEngine, host.accelerometer))
        assertEquals(true, host.control("isForegroundServiceRunning"))

        host.control("stopForegroundService")
        assertEquals(false, host.control("isForegroundServiceRunning"))
        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(host.app).registeredReceivers.none { it.broadcastReceiver is ScreenOffReceiver })
        assertFalse(shadowOf(host.sensorManager).hasListener(DoorMotionEngine))
        // After stopping, the engine must also have no MotionListener left registered.
        assertTrue(DoorMotionEngine.field<Set<*>>("listeners").isEmpty())
    }

    @Test
    fun eventsFollowThresholdCooldownAndWindowUntilCancelled() {
        host.listen()
        startWithBaseline(mapOf("thresholdG" to 0.05, "cooldownMs" to 1_000, "activeWindowMs" to 300))
        assertTrue("the first sample only seeds the baseline", host.events.isEmpty())
        // A 0.2 sideways shift is expected to stay under the 0.05 threshold and detect nothing.
        host.sensor(0.2f, 0f, 9.81f)
        assertEquals(0, detected())
        // The sample at 3 is the first detection, so eventCount is 1. Another large sample 200 ms
        // later falls inside the 1,000 ms cooldown and is not counted. It is still inside the 300
        // ms window, so active stays true.
        host.sensor(3f, 0f, 9.81f)
        host.passTime(200)
        host.sensor(0f, 3f, 9.81f)
        val inCooldown = host.events.last() as Map<*, *>
        assertEquals(listOf(false, true, 1), listOf(inCooldown["detected"], inCooldown["active"], inCooldown["eventCount"]))
        // 900 ms more puts the detection 1,100 ms back. That is past the 300 ms window, so active
        // is false, and past the 1,000 ms cooldown, so the next large sample becomes event 2.
        host.passTime(900)
        host.sensor(0.01f, 0f, 9.81f)
        assertEquals(false, (host.events.last() as Map<*, *>)["active"])
        host.sensor(-3f, 0f, 9.81f)
        assertEquals(2, (host.events.last() as Map<*, *>)["eventCount"])

        // After cancel the handler's listener is gone, so a new sample adds no event.
        host.cancel()
        val seen = host.events.size
        host.sensor(3f, 3f, 9.81f)
        assertEquals(seen, host.events.size)
    }

    @Test
    fun settingsAreClampedKeptOnNullAndTheCountRestarts() {
        // Out-of-range values are clamped: threshold 5.0 to 2.0, cooldown 10 to 200, and window
        // 99,999 to 5,000.
        host.control("updateConfig", mapOf("thresholdG" to 5.0, "cooldownMs" to 10, "activeWindowMs" to 99_999))
        assertEquals(mapOf("thresholdG" to 2.0f, "cooldownMs" to 200L, "activeWindowMs" to 5_000L), host.control("getConfig"))
        // This checks the other bounds: 0.0001 rises to 0.0005 and 99,999 falls to 10,000, while
        // the missing window keeps its 5,000.
        host.control("updateConfig", mapOf("thresholdG" to 0.0001, "cooldownMs" to 99_999))
        assertEquals(mapOf("thresholdG" to 0.0005f, "cooldownMs" to 10_000L, "activeWindowMs" to 5_000L), host.control("getConfig"))
        // 1 ms rises to the 100 ms minimum, and the threshold and cooldown stay as they were.
        host.control("updateConfig", mapOf("activeWindowMs" to 1))
        assertEquals(mapOf("thresholdG" to 0.0005f, "cooldownMs" to 10_000L, "activeWindowMs" to 100L), host.control("getConfig"))

        host.listen()
        startWithBaseline(mapOf("thresholdG" to 0.01, "cooldownMs" to 200))
        host.sensor(3f, 0f, 9.81f)
        // A reset after the first detection makes the next one report 1 again; that detection
        // comes 500 ms later, past the 200 ms cooldown.
        host.control("resetCount")
        host.passTime(500)
        host.sensor(-3f, 0f, 9.81f)
        assertEquals(1, (host.events.last() as Map<*, *>)["eventCount"])
    }

    @Test
    fun watchdogRefreshesTwiceThenRestartsAndScreenOffRefreshes() {
        host.control("start")
        // 10 s without samples is expected to give two sensor refreshes and no full restart. 5 s
        // more gives exactly one full restart, after which the engine is registered again.
        host.passTime(10_000)
        assertEquals(2, debugLog().count { "watchdog refresh sensor" in it })
        assertTrue(debugLog().none { "watchdog full restart" in it })
        host.passTime(5_000)
        assertEquals(1, debugLog().count { "watchdog full restart" in it })
        assertTrue(shadowOf(host.sensorManager).hasListener(DoorMotionEngine, host.accelerometer))

        host.passTime(4_000)
        // A fresh sample at 19 s keeps the watchdog quiet: 4 s later the refresh count is still
        // the two logged before.
        host.sensor(0f, 0f, 9.81f)
        host.passTime(4_000)
        assertEquals("fresh data resets the count", 2, debugLog().count { "watchdog refresh sensor" in it })
        // The broadcast reaches the registered screen-off receiver, and after settling the engine
        // reports no sensor silence.
        host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        host.settle()
        assertEquals(0L, DoorMotionEngine.sensorSilenceDurationMs())
    }

    @Test
    fun motionWakesTheScreenOncePerCooldown() {
        startWithBaseline(mapOf("thresholdG" to 0.01, "cooldownMs" to 200))
        host.passTime(5_000)
        host.sensor(3f, 0f, 9.81f)
        // The first detection must stamp a wake-up. A second detection 1 s later, although past
        // the 200 ms cooldown, leaves the stamp unchanged. One a further 5 s later moves the stamp
        // forward.
        val firstWakeup = service.field<Long>("lastWakeupMs")
        assertTrue(firstWakeup > 0L)
        host.passTime(1_000)
        host.sensor(-3f, 0f, 9.81f)
        assertEquals(firstWakeup, service.field<Long>("lastWakeupMs"))
        host.passTime(5_000)
        host.sensor(3f, 0f, 9.81f)
        assertTrue(service.field<Long>("lastWakeupMs") > firstWakeup)
    }

    @Test
    fun notificationAndChannelFollowTheStoredLocale() {
        // The key carries the flutter. prefix that the shared_preferences plugin adds to Dart
        // keys.
        host.pref("FlutterSharedPreferences", "flutter.preferred_locale_code_v1", "de")
        host.control("startForegroundService")
        val notification = shadowOf(service).lastForegroundNotification
        // The notification title and the channel name are both expected in German.
        assertEquals("NordeTix uberwacht gerade", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val channel = host.app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(DoorMotionForegroundService.notificationChannelId)
        assertEquals("NordeTix-Uberwachungsdienst", channel.name)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // Both the control channel and the attestation channel answer unknown methods with
        // notImplemented.
        assertEquals(NotImplemented, host.control("noSuchMethod"))
        assertEquals(NotImplemented, host.call("nordetix/attestation", "noSuchMethod"))
    }
}
