/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine), a host program that is not
 * rebuilt here. Its DartExecutor plays the Dart side: the handlers that Dart code sets on a
 * channel, and the calls that Dart code makes to the native handlers.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor : BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result) =
        deliver(dartHandlers[channel], call, callback)

    /** The Dart side sets its handler for the calls that native code makes on channel. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** The Dart side calls the native handler of channel; the reply comes back to result. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) =
        deliver(nativeHandlers[channel], call, result)

    // A channel with no handler answers notImplemented, as with the engine.
    private fun deliver(handler: MethodChannel.MethodCallHandler?, call: MethodCall, result: MethodChannel.Result) {
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
