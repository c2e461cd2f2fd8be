// Stand-in for Flutter's BinaryMessenger: no codec; it keeps each channel's handler by name so
// that the Flutter side can be played by calling them.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()
}
