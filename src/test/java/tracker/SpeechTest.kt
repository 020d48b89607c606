/*
 * These tests drive the speech engine through the plugin's recording calls. A Microphone fake
 * supplies the samples, and the engine records on its worker thread. DartSide collects the events
 * that reach Dart, each named android_doubao_recorder_ plus a suffix. The tests wait with
 * awaitEvent because the events arrive while the main thread is being run.
 */
package tracker

import android.Manifest
import android.media.AudioRecord
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SpeechTest {

    // One second of a loud tone: speech to the engine and voiced audio to the recognition service.
    private val speech = ShortArray(16000) { (8000 * sin(it * 0.2)).toInt().toShort() }

    /**
     * The permission is granted before the activity starts.
     */
    private fun startApp(microphoneGranted: Boolean = true): DartSide {
        if (microphoneGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        return DartSide()
    }

    private fun MethodCall.map() = arguments as Map<*, *>

    @Test
    fun initAsrEngineReplies() = assertEquals(Reply("success", "init asr engine..."), startApp().call("initAsrEngine"))

    @Test
    fun startThenStopAsrRecordSendsTheEventsAndKeepsTheRecording() {
        // A pace of 0.05 makes each 1600-sample read sleep 5 ms, which is 20 times faster than
        // real time.
        Microphone(speech, 0.05)
        val dart = startApp()
        assertEquals(
            Reply("success", "start asr record: autoStop(是否自动判停):false"), dart.call("startAsrRecord", false)
        )
        val partial = dart.awaitEvent("data").map()
        // A partial data event has isFinal false and no file path yet.
        assertEquals(listOf("false", ""), listOf(partial["isFinal"], partial["audioFilePath"]))
        assertEquals(Reply("success", "stop asr record."), dart.call("stopAsrRecord"))

        val names = dart.events.map { it.method.removePrefix("android_doubao_recorder_") }
        // start and connected come before the first volume event, and the engine reports each
        // volume before it sends that buffer.
        assertEquals(listOf("start", "connected", "volume"), names.take(3))
        assertTrue(names.containsAll(listOf("volume", "data")))
        // The final data event and then stop close the list, since stopAsrRecord waits for the
        // worker to report both.
        assertEquals(listOf("data", "stop"), names.takeLast(2))
        val final = dart.events[names.size - 2].map()
        assertEquals("true", final["isFinal"])
        val wav = File(final["audioFilePath"] as String).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        // Bytes 40 to 43 hold the data size, which is the file length minus the 44-byte header.
        assertEquals(wav.size - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        // Bytes 46 and 47 hold the second sample. The first sample, sin(0), is 0 and would match
        // silence too.
        assertEquals(speech[1], ByteBuffer.wrap(wav, 46, 2).order(ByteOrder.LITTLE_ENDIAN).short)
    }

    @Test
    fun withAutoStopTheRecordingEndsAfterSpeechThenSilence() {
        Microphone(speech, 0.05)
        val dart = startApp()
        dart.call("startAsrRecord", true)
        // No stop call is made, so only the engine's own silence check can end this recording.
        dart.awaitEvent("stop")
        // 1 s of speech, then the 0.8 s of silence that ends it.
        assertEquals("voiced 1.0 s of 1.8 s", dart.events.single { it.map()["isFinal"] == "true" }.map()["data"])
    }

    @Test
    fun withoutTheMicrophonePermissionThePluginAsksForItAndNothingRecords() {
        val dart = startApp(microphoneGranted = false)
        dart.call("startAsrRecord", true)
        val request = shadowOf(dart.activity).lastRequestedPermission
        // 999 is the request code the plugin uses when it asks for the permission.
        assertEquals(999, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // The sleep leaves time for a recording, had one begun, to send events before the later
        // call runs the main thread.
        Thread.sleep(200)
        dart.call("getClickId")
        assertEquals(emptyList<MethodCall>(), dart.events)
    }

    @Test
    fun startRecordRecordsWithTheLastAutoStop() {
        Microphone(speech, 0.05)
        val dart = startApp()
        dart.call("startAsrRecord", true)
        dart.awaitEvent("stop")
        dart.events.clear()
        // A fresh Microphone replays the tone from its start. startRecord is called directly and
        // keeps the autoStop of true from the last call, so the recording ends by itself.
        Microphone(speech, 0.05)
        MethodChannelPlugin.startRecord()
        assertEquals("android_doubao_recorder_start", dart.awaitEvent("start").method)
        dart.awaitEvent("stop")
    }

    @Test
    fun aMicrophoneFailureReachesDartAsAnExpEventWithTheError() {
        // Every read fails with ERROR_INVALID_OPERATION, which is -3, and the engine turns that
        // into the message checked below.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean) =
                    AudioRecord.ERROR_INVALID_OPERATION
            }
        }
        val dart = startApp()
        dart.call("startAsrRecord")
        assertEquals(mapOf("error" to "microphone read failed: -3"), dart.awaitEvent("exp").arguments)
    }
}
