/*
 * Stand-in for the Flutter engine's method channels (io.flutter.plugin.common), which the host
 * app's engine provides and which are not served here. There is no codec: calls and replies pass
 * between the native side and the Dart side as objects.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

/** Carries calls between the native handlers and the Dart side, by channel name. */
interface BinaryMessenger {
    /** Sets the native handler for calls that the Dart side makes on channel. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands a native call to the Dart side's handler for channel; its answer goes to callback. */
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result)
}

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
        messenger.setMessageHandler(name, handler?.let {
            MethodCallHandler { call, result ->
                // As the engine does, an exception thrown by the handler is replied as an error.
                try {
                    it.onMethodCall(call, result)
                } catch (e: RuntimeException) {
                    result.error("error", e.message, null)
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}
