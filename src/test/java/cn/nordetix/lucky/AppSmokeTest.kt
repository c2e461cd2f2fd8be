package cn.nordetix.lucky

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSmokeTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun startDetectsMotionAndStopEndsTheService() {
        host.listen()
        host.control("start", mapOf("thresholdG" to 0.01))
        host.passTime(2_000)
        host.sensor(0f, 0f, 9.8f)
        host.sensor(3f, 0f, 9.8f)
        assertTrue(host.events.any { (it as Map<*, *>)["detected"] == true })
        assertEquals(true, host.control("getState"))
        host.control("stop")
        assertEquals(false, host.control("getState"))
    }
}
