package events

/**
 * Receives each payload map that DoorMotionEngine builds from an accelerometer sample.
 */
fun interface MotionListener {
    fun onMotionData(payload: Map<String, Any?>)
}
