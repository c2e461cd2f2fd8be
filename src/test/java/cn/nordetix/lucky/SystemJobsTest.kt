/*
 * Checks the channel methods that reach the system. These are the notification permission flow and
 * its states, the battery optimization screen, the screen-off timeout, the attestation channel and
 * the native heartbeat. Permission answers are played with AppHost.answerPermission and shadow
 * flags. The heartbeat runs against a local HTTP server so that its requests, headers and timing
 * can be checked.
 */
package cn.nordetix.lucky

import android.Manifest
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class SystemJobsTest : HostTest() {
    /**
     * First-run consent as Flutter stores it, under the plugin's flutter. prefix.
     */
    private val consent = "flutter.first_run_setup_completed_v1"

    private fun permissionState() = host.control("getNotificationPermissionState")

    @Test
    fun notificationPromptAnswerReachesTheCallerOnce() {
        host.pref("FlutterSharedPreferences", consent, "true")
        assertEquals("requestable", permissionState())
        val replies = mutableListOf<Any?>()
        host.onReply = { method, reply -> if (method == "requestNotificationPermission") replies.add(reply) }
        // The reply stays Pending until the permission result arrives.
        assertEquals(Pending, host.control("requestNotificationPermission"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
        host.answerPermission(true)
        // Answering the same request twice must still reach the caller only once, with granted.
        host.answerPermission(true)
        assertEquals(listOf<Any?>("granted"), replies)
    }

    @Test
    fun notificationPermissionStatesFollowGrantSwitchConsentAndEarlierAsks() {
        // Without consent the request answers denied at once, and no system prompt appears.
        assertEquals("denied", host.control("requestNotificationPermission"))
        assertNull("no prompt without consent", shadowOf(host.activity).lastRequestedPermission)

        host.pref("FlutterSharedPreferences", "first_run_setup_completed_v1", "true")
        assertEquals(Pending, host.control("requestNotificationPermission"))
        host.answerPermission(false)
        // After a refusal the state is denied until the rationale flag says the system would
        // prompt again, which makes it requestable.
        assertEquals("asked before and refused", "denied", permissionState())
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals("requestable", permissionState())

        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", permissionState())
        // A granted permission with notifications switched off for the app still counts as denied,
        // and a request then answers denied without waiting.
        host.notificationsEnabled(false)
        assertEquals("switched off for the app", "denied", permissionState())
        assertEquals("denied", host.control("requestNotificationPermission"))
    }

    @Test
    fun batteryScreenOpensOnlyWhenNotExempt() {
        assertEquals(false, host.control("isIgnoringBatteryOptimizations"))
        host.control("requestIgnoreBatteryOptimizations")
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        // The intent targets the app's own package through a package: URI.
        assertEquals(Uri.parse("package:cn.nordetix.lucky"), opened.data)

        host.batteryExempt(true)
        assertEquals(true, host.control("isIgnoringBatteryOptimizations"))
        host.control("requestIgnoreBatteryOptimizations")
        // Once the app is exempt, the request opens nothing.
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun screenOffTimeoutComesFromTheSettingOr30Seconds() {
        // 30,000 ms is the answer while the system setting is unset; a stored value is returned as
        // it is.
        assertEquals(30_000, host.control("getScreenOffTimeoutMs"))
        host.screenOffTimeout(120_000)
        assertEquals(120_000, host.control("getScreenOffTimeoutMs"))
    }

    @Test
    fun attestationAnswersEachCallOnce() {
        val replies = mutableListOf<Any?>()
        host.onReply = { _, reply -> replies.add(reply) }
        // A nonce of only whitespace fails validation before any integrity request is made.
        assertEquals("invalid_nonce", (host.call("nordetix/attestation", "requestIntegrityToken", mapOf("nonce" to " ")) as ChannelError).code)
        // Under Robolectric the integrity request fails, and the reply arrives before call
        // returns, with -2 as the error details.
        val failure = host.call("nordetix/attestation", "requestIntegrityToken", mapOf("nonce" to "bm9uY2Utbm9uY2Utbm9uY2U")) as ChannelError
        assertEquals("integrity_error", failure.code)
        assertEquals(-2, failure.details)
        // Each call is answered exactly once, so two calls give two replies.
        assertEquals(2, replies.size)
    }

    @Test
    fun heartbeatIsSentThenRepeatedOnItsIntervalAndRetriedAfterAFailure() {
        // The server handler runs on its own threads, so the requests go into a copy-on-write list
        // that the test thread reads.
        val requests = CopyOnWriteArrayList<List<String?>>()
        var status = 204
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            requests.add(listOf(exchange.requestMethod + " " + exchange.requestURI, headers.getFirst("Authorization"),
                headers.getFirst("Content-Type"), String(exchange.requestBody.readAllBytes())))
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        try {
            host.control("configureNativeHeartbeat", mapOf("baseUrl" to "http://127.0.0.1:${server.address.port}/",
                "deviceId" to "door-1", "accessToken" to "t0ken", "appVersion" to "2.1.0", "localeCode" to "fr"))
            // The heartbeat goes out off the main thread, so awaitLog polls the debug log for up
            // to 5 s.
            assertTrue(awaitLog("native heartbeat sent status=204"))
            val (line, authorization, contentType, body) = requests.single()
            assertEquals(listOf("POST /heartbeat", "Bearer t0ken", "application/json"), listOf(line, authorization, contentType))
            val json = JSONObject(body!!)
            assertEquals(listOf("door-1", "2.1.0", "fr"), listOf("deviceId", "appVersion", "localeCode").map(json::getString))
            // The access token must never appear in the debug log.
            assertTrue(debugLog().none { "t0ken" in it })

            // After 290 s no second request has gone out. The next one falls due at 300 s and
            // meets the 500 answer.
            host.passTime(290_000)
            assertEquals(1, requests.size)
            status = 500
            host.passTime(10_000)
            assertTrue(awaitLog("native heartbeat failed status=500"))
            assertEquals(2, requests.size)
            status = 204
            // After the failure a retry is expected 60 s later: nothing at 55 s, then a successful
            // send after 5 s more.
            host.passTime(55_000)
            assertEquals(2, requests.size)
            host.passTime(5_000)
            assertTrue(awaitLog("native heartbeat sent status=204", count = 2))
        } finally {
            // Stopping with a delay of 0 frees the port even when an assert fails.
            server.stop(0)
        }
    }
}
