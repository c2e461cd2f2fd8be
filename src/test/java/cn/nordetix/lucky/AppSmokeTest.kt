/*
 * Checks the main path end to end: listen, start with a baseline, see a large sample produce a
 * detected event, then stop.
 */
package cn.nordetix.lucky

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppSmokeTest : HostTest() {
    @Test
    fun startDetectsMotionAndStopEndsTheService() {
        host.listen()
        startWithBaseline(mapOf("thresholdG" to 0.01))
        host.sensor(3f, 0f, 9.8f)
        assertTrue(host.events.any { (it as Map<*, *>)["detected"] == true })
        // getState is expected to be true while monitoring runs and false after stop.
        assertEquals(true, host.control("getState"))
        host.control("stop")
        assertEquals(false, host.control("getState"))
    }
}
