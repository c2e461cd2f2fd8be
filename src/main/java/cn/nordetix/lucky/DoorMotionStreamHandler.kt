/*
 * Connects the engine to the events channel: onListen registers one MotionListener with
 * DoorMotionEngine that forwards each payload to the sink, and onCancel removes it.
 */
package cn.nordetix.lucky

import android.content.Context
import events.MotionListener
import io.flutter.plugin.common.EventChannel

/**
 * Hands each engine payload to the door_motion/events sink while Flutter listens.
 */
class DoorMotionStreamHandler(private val context: Context) : EventChannel.StreamHandler {
    private var listener: MotionListener? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Any earlier listener is dropped first, so a repeated listen never leaves two listeners
        // forwarding payloads.
        onCancel(arguments)
        listener = MotionListener { payload -> events.success(payload) }.also(DoorMotionEngine::addListener)
    }

    override fun onCancel(arguments: Any?) {
        listener?.let(DoorMotionEngine::removeListener)
        listener = null
    }
}
