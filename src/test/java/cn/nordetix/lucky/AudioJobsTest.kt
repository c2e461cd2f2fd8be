/*
 * Drives the service's audio through the door_motion/control channel and checks the players by
 * reading the service's private fields and their Robolectric shadows. The passive player loops
 * either the wind chime or a silent track, and an overlay player rings the background alert on top
 * of it. The activity owns a separate one-shot ding player. Volumes are read as the shadow's left
 * volume, and the mode getter names which audio is in charge.
 */
package cn.nordetix.lucky

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class AudioJobsTest : HostTest() {
    /**
     * Each call reads the private field again by reflection, so a player that was rebuilt or
     * released is seen at once.
     */
    private fun passive() = service.field<MediaPlayer?>("mediaPlayer")
    private fun overlay() = service.field<MediaPlayer?>("alertOverlayPlayer")
    private fun volume(player: MediaPlayer?) = shadowOf(player!!).leftVolume
    private fun mode() = host.control("getBackgroundAlertAudioMode")

    @Test
    fun windChimeSettingsPersistAndChooseThePassiveAudio() {
        // The volume 1.4 is expected to be clamped to 1.0, and setting a volume is expected to
        // leave the chime enabled.
        host.control("setRealtimeWindChimeVolume", mapOf("volume" to 1.4))
        assertEquals(1.0f, host.control("getRealtimeWindChimeVolume"))
        assertEquals(true, host.control("getRealtimeWindChimeEnabled"))
        host.control("startForegroundService")
        assertEquals("realtime", mode())
        assertTrue(passive()!!.isLooping && passive()!!.isPlaying)
        // A source id of 0 shows that the chime player was not created from a raw resource, unlike
        // the silent loop checked below.
        assertEquals(0, shadowOf(passive()).sourceResId)

        host.control("setRealtimeWindChimeEnabled", mapOf("enabled" to false))
        assertEquals(false, host.control("getRealtimeWindChimeEnabled"))
        assertEquals("silent", mode())
        assertEquals(R.raw.silence, shadowOf(passive()).sourceResId)
        assertEquals(0f, volume(passive()))
    }

    @Test
    fun chimeVolumeRisesWithMotionUpToItsCeilingAndFades() {
        host.control("setRealtimeWindChimeVolume", mapOf("volume" to 1.0))
        startWithBaseline()
        // Right after the baseline the chime stays at the 0.0001 floor; only the samples that
        // follow are expected to drive it.
        host.sensor(0.5f, 0f, 9.81f)
        assertEquals("idle floor until the noise is ready", 0.0001f, volume(passive()), 1e-6f)
        host.sensor(0f, 0f, 9.81f)
        host.sensor(0.5f, 0f, 9.81f)
        // A quiet sample followed by a large one lifts the chime to its 0.85 ceiling, not to the
        // full 1.0 set above.
        assertEquals("saturated motion reaches the 85% ceiling", 0.85f, volume(passive()), 1e-4f)
        host.passTime(2_500)
        host.sensor(0f, 0f, 9.81f)
        // After 2.5 s the level is expected to have about halved: 0.85 / 2 = 0.425, within 0.01.
        assertEquals(0.425f, volume(passive()), 0.01f)
        repeat(30) { host.sensor(0f, 0f, 9.81f) }
        // Thirty quiet samples and 3 more seconds bring the level back down to the floor.
        host.passTime(3_000)
        host.sensor(0f, 0f, 9.81f)
        assertEquals(0.0001f, volume(passive()), 1e-6f)
    }

    @Test
    fun serviceAndCompanionShareTheVolumeFallbackOrder() {
        val prefs = host.app.getSharedPreferences("nordetix_running_audio", 0)
        // Each case pairs the stored prefs with the expected volume. Nothing stored gives 0.5,
        // disabled alone gives 0 and enabled alone gives 0.5. A stored 0.3 wins over the disabled
        // flag.
        val cases = listOf(
            mapOf<String, Any>() to 0.5f,
            mapOf("running_realtime_wind_chime_enabled_v1" to false) to 0f,
            mapOf("running_realtime_wind_chime_enabled_v1" to true) to 0.5f,
            mapOf("running_realtime_wind_chime_enabled_v1" to false, "running_realtime_wind_chime_volume_v1" to 0.3f) to 0.3f,
        )
        for ((stored, expected) in cases) {
            // Here apply is Kotlin's scope function on the editor, so commit is what writes the
            // prefs, and it does so synchronously.
            prefs.edit().clear().apply {
                stored.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putFloat(key, value as Float) }
            }.commit()
            assertEquals(expected, host.control("getRealtimeWindChimeVolume"))
            host.control("startForegroundService")
            // The running service must take the same value from the prefs as the channel getter
            // returned.
            assertEquals(expected, service.field<Float>("realtimeWindChimeVolume"))
            host.control("stop")
        }
    }

    @Test
    fun backgroundAlertRingsAtTheSetVolumeUntilStopped() {
        host.control("startForegroundService")
        host.control("setBackgroundAlertVolume", mapOf("volume" to 0.3))
        // The deadline is 60 s ahead, far enough that it cannot end the alert during the test.
        host.control("startBackgroundAlertAudio", mapOf("deadlineMs" to System.currentTimeMillis() + 60_000))
        assertEquals("alert", mode())
        assertEquals(R.raw.ring, shadowOf(overlay()).sourceResId)
        assertTrue(overlay()!!.isLooping && overlay()!!.isPlaying)
        assertEquals(0.3f, volume(overlay()))
        assertTrue("passive audio keeps running underneath", passive()!!.isPlaying)

        host.control("stopBackgroundAlertAudio")
        // Stopping the alert releases the overlay and clears its field, and the passive chime
        // takes back the mode.
        assertNull(overlay())
        assertEquals("realtime", mode())
    }

    @Test
    fun motionStopsTheAlertOnlyBeforeItsDeadline() {
        // The 200 ms cooldown is short so that the later sample could count as a new detection.
        startWithBaseline(mapOf("thresholdG" to 0.01, "cooldownMs" to 200))
        host.control("startBackgroundAlertAudio", mapOf("deadlineMs" to System.currentTimeMillis() + 60_000))
        host.sensor(3f, 0f, 9.81f)
        assertNull(overlay())
        // Motion before the deadline stops the alert and records when it did; consuming returns
        // that stamp once and null after that.
        val stoppedAt = host.control("consumeAcceptedMotionStopTimestampMs") as Long
        assertTrue(System.currentTimeMillis() - stoppedAt < 5_000)
        assertNull("consumed once", host.control("consumeAcceptedMotionStopTimestampMs"))

        // The 400 ms sleep moves the wall clock past this 300 ms deadline, while only 250 ms of
        // looper time has run, so the deadline stop has not fired yet.
        host.control("startBackgroundAlertAudio", mapOf("deadlineMs" to System.currentTimeMillis() + 300))
        Thread.sleep(400)
        host.passTime(250)
        host.sensor(-3f, 0f, 9.81f)
        assertNotNull("motion after the deadline is ignored", overlay())
        assertNull(host.control("consumeAcceptedMotionStopTimestampMs"))
        // 100 more looper ms make 350, past 300, so the deadline now ends the alert.
        host.passTime(100)
        assertNull("the deadline stops the alert", overlay())
    }

    @Test
    fun aPastDeadlineEndsTheAlertAtOnceAndSilenceKeepsAFutureOne() {
        host.control("startForegroundService")
        // A deadline already 1 s in the past ends the alert at once, with no looper time needed.
        host.control("startBackgroundAlertAudio", mapOf("deadlineMs" to System.currentTimeMillis() - 1_000))
        assertNull(overlay())
        host.control("startBackgroundAlertAudio", mapOf("deadlineMs" to System.currentTimeMillis() + 2_000))
        // Turning the chime off must not cancel an alert whose deadline is still ahead.
        host.control("setRealtimeWindChimeEnabled", mapOf("enabled" to false))
        assertNotNull(overlay())
        // 2,100 ms of looper time passes the 2,000 ms deadline.
        host.passTime(2_100)
        assertNull("the deadline still stops the alert", overlay())
    }

    @Test
    fun watchdogRebuildsAPassivePlayerThatFailedOrStopped() {
        host.control("startForegroundService")
        // EMULATE makes calls made in an invalid state behave as on a device instead of throwing,
        // so the error leaves a player that is no longer usable.
        shadowOf(passive()).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        shadowOf(passive()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        // Within 5 s of looper time the watchdog is expected to have a playing passive player
        // again, whether it reused the old one or built a new one.
        host.passTime(5_000)
        assertTrue("the chime plays again", passive()!!.isPlaying)
        host.control("setRealtimeWindChimeEnabled", mapOf("enabled" to false))
        // Stopping the silent loop by hand checks the same recovery in silent mode.
        passive()!!.stop()
        host.passTime(5_000)
        assertTrue("the silent loop plays again", passive()!!.isPlaying)
    }

    @Test
    fun foregroundAlertDucksThePassiveAudioThenResumesIt() {
        host.control("startForegroundService")
        val chime = passive()
        // Ducking lowers the same chime player to the 0.0001 floor, and resuming must give back
        // that very instance, still playing.
        host.control("pausePassiveAudioForForegroundAlert")
        assertEquals(0.0001f, volume(chime), 1e-6f)
        assertTrue(debugLog().any { "duck realtime chime" in it })
        host.control("resumePassiveAudioAfterForegroundAlert")
        assertSame(chime, passive())
        assertTrue(chime!!.isPlaying)

        // With the chime off, the pause keeps the mode silent.
        host.control("setRealtimeWindChimeEnabled", mapOf("enabled" to false))
        host.control("pausePassiveAudioForForegroundAlert")
        assertEquals("silent", mode())
    }

    @Test
    fun dingPlaysOnceQuietlyAndIsReleased() {
        host.control("playDingOnce")
        val ding = host.activity.field<MediaPlayer>("dingPlayer")
        assertEquals(R.raw.dingdingding, shadowOf(ding).sourceResId)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(ding).audioAttributes.usage)
        assertEquals(0.05f, volume(ding))
        assertFalse(ding.isLooping)
        assertTrue(ding.isPlaying)
        // The completion is fired through the shadow; after it the player must be released (state
        // END) and the activity's field cleared.
        shadowOf(ding).onCompletionListener.onCompletion(ding)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ding).state)
        assertNull(host.activity.field<MediaPlayer?>("dingPlayer"))
    }

    @Test
    fun screenGuardHoldsOneScreenWakeLockUntilTurnedOff() {
        host.control("startForegroundService")
        host.control("setScreenGuardEnabled", mapOf("enabled" to true))
        val guard = service.field<PowerManager.WakeLock>("screenGuardWakeLock")
        assertTrue(guard.isHeld)
        assertEquals("nordetix:screen-guard", shadowOf(guard).tag)
        // A second enable must reuse the lock that is already held, so the lock is acquired only
        // once in total.
        host.control("setScreenGuardEnabled", mapOf("enabled" to true))
        assertSame(guard, service.field("screenGuardWakeLock"))
        assertEquals(1, shadowOf(guard).timesHeld)
        host.control("setScreenGuardEnabled", mapOf("enabled" to false))
        assertFalse(guard.isHeld)
    }

    @Test
    fun debugLogKeepsTheLast120Lines() {
        host.control("startForegroundService")
        assertTrue(debugLog().first().endsWith("service onCreate"))
        // Forty stop calls add enough lines to pass the cap. The log must then hold exactly 120
        // lines, ending with the newest one.
        repeat(40) { host.control("stopBackgroundAlertAudio") }
        val log = debugLog()
        assertEquals(120, log.size)
        assertTrue(log.last().endsWith("stop alert handoff end mode=realtime"))
    }
}
