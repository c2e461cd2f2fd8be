// Stand-in for Flutter's MethodChannel: registers its handler with the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Keeps the handler as given under the channel name, unlike Flutter, which wraps it in a
        // message handler that decodes each call through a codec.
        messenger.methodHandlers[name] = handler
    }
}
