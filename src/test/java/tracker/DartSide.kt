package tracker

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList

/** A reply to a Dart call: kind is success, error or notImplemented. */
data class Reply(val kind: String, val value: Any?)

/**
 * Plays the Dart app for the tests and the example: starts the app's activity, calls the plugin on
 * "MethodChannelPlugin" and collects the events that arrive on "plugin_apple".
 */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = CopyOnWriteArrayList<MethodCall>()
    private val dart = MethodChannelPlugin.flutterEngine!!.dartExecutor

    init {
        dart.setDartHandler("plugin_apple") { call, result ->
            events.add(call)
            result.success(null)
        }
    }

    /** Calls method from Dart and runs the main thread; null when no reply came. */
    fun call(method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        dart.callFromDart("MethodChannelPlugin", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply("success", result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorMessage)
            }

            override fun notImplemented() {
                reply = Reply("notImplemented", null)
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Runs the main thread until an event of that name (android_doubao_recorder_ + suffix) came. */
    fun awaitEvent(suffix: String): MethodCall {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            events.lastOrNull { it.method == "android_doubao_recorder_$suffix" }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no $suffix event in ${events.map { it.method }}")
    }
}

/**
 * Feeds the microphone: the given samples, then silence. Each read takes pace times as long as
 * the audio it gives, as a real microphone does at pace 1.
 */
class Microphone(private val samples: ShortArray, private val pace: Double) : ShadowAudioRecord.AudioRecordSource {
    @Volatile
    var position = 0

    init {
        ShadowAudioRecord.setSourceProvider { this }
    }

    fun played() = position >= samples.size

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = samples.getOrElse(position + i) { 0 }
        position += sizeInShorts
        Thread.sleep((sizeInShorts * pace / 16).toLong())
        return sizeInShorts
    }
}
