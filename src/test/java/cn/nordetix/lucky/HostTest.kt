package cn.nordetix.lucky

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs each test against the app as AppHost starts it, and clears the process-wide state after. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected val host = AppHost()
    protected val service: DoorMotionForegroundService get() = host.service!!.get()

    @After
    fun closeHost() {
        host.close()
        DoorMotionForegroundService::class.java.getDeclaredField("debugLogLines").apply { isAccessible = true }
            .let { (it.get(null) as ArrayDeque<*>).clear() }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Suppress("UNCHECKED_CAST")
    protected fun debugLog() = host.control("getBackgroundAlertDebugLog") as List<String>

    /** Gives the app's background work up to 5 s to add a debug line containing [text]. */
    protected fun awaitLog(text: String, count: Int = 1): Boolean {
        repeat(50) {
            if (debugLog().count { text in it } >= count) return true
            Thread.sleep(100)
            host.settle()
        }
        return false
    }

    /** Starts monitoring and lets the engine take its first sample as the gravity baseline. */
    protected fun startWithBaseline(arguments: Map<String, Any?> = emptyMap()) {
        host.control("start", arguments)
        host.passTime(2_000)
        host.sensor(0f, 0f, 9.81f)
    }
}
