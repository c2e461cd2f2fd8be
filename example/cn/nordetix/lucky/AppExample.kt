/*
 * Runs the app under Robolectric through AppHost and replays a text script, printing every channel
 * reply and stream event as it arrives. The first word of each non-blank line that is not a
 * comment picks a device action. Any other line is read as a channel name, a method and optional
 * JSON arguments. The host is closed at the end so the process-wide engine and service state does
 * not carry over.
 */
package cn.nordetix.lucky

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric and plays the Flutter side from a script:
 * mvn -q test -Dtest=AppExample -Dscript=example/session.txt
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val host = AppHost()
        host.onReply = { method, reply -> println("$method -> $reply") }
        host.onEvent = { event -> println("event $event") }
        val script = File(System.getProperty("script") ?: "example/session.txt")
        for (line in script.readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // A limit of 4 keeps the first three words apart and leaves everything after them in
            // the fourth, so "sensor 3 0 9.81" gives exactly four words.
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "sensor" -> host.sensor(words[1].toFloat(), words[2].toFloat(), words[3].toFloat())
                "wait" -> host.passTime(words[1].toLong())
                "pref" -> host.pref(words[1], words[2], words[3])
                "permission" -> host.answerPermission(words[1] == "granted")
                "setting" -> host.screenOffTimeout(words[2].toInt())
                "notifications" -> host.notificationsEnabled(words[1] == "on")
                "battery-exempt" -> host.batteryExempt(words[1] == "yes")
                else -> {
                    // The line is split again with a limit of 3 so JSON arguments that contain
                    // spaces stay in one piece: door_motion/control updateConfig {"cooldownMs":
                    // 500} gives the channel, the method and the JSON text.
                    val parts = line.split(Regex("\\s+"), limit = 3)
                    when {
                        parts[0] == "door_motion/events" -> {
                            // The event channel has no methods, so listen attaches the sink and
                            // any other word cancels it; null is printed as the reply.
                            if (parts[1] == "listen") host.listen() else host.cancel()
                            println("${parts[1]} -> null")
                        }
                        else -> host.call(parts[0], parts[1], parts.getOrNull(2)?.let(::arguments))
                    }
                }
            }
        }
        host.close()
    }

    /** A JSON object's values; a text "now+N" stands for the epoch ms N from now. */
    private fun arguments(json: String): Map<String, Any?> {
        val obj = JSONObject(json)
        return obj.keys().asSequence().associateWith { key ->
            val value = obj.get(key)
            // JSON null becomes Kotlin null and other values keep their org.json types, so numbers
            // arrive as Integer, Long or Double as parsed; now+60000 read at epoch ms 1000 gives
            // 61000.
            when {
                value == JSONObject.NULL -> null
                value is String && value.startsWith("now+") -> System.currentTimeMillis() + value.drop(4).toLong()
                else -> value
            }
        }
    }
}
