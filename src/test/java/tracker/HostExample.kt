package tracker

import android.Manifest
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host example, not a test (the default test run leaves it out): under Robolectric it starts
 * the app's activity, feeds the WAV file -Dwav (16 kHz mono 16-bit) and then silence to the
 * microphone, and sends the Dart calls of -Dcalls, one a line (`method` or `method argument`). It
 * prints each reply, each plugin_apple event, a permission request and the app's log lines.
 * -Dmic=denied leaves the microphone permission ungranted.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("mic") != "denied") shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e12b4d678")
        val microphone = Microphone(System.getProperty("wav")?.let { readWav(File(it)) } ?: ShortArray(0), 1.0)
        val dart = DartSide()
        var eventsShown = 0
        var logsShown = ShadowLog.getLogs().size
        var request: Any? = null
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val argument = line.substringAfter(' ', "").ifEmpty { null }
            println("> $line")
            println("reply: ${dart.call(line.substringBefore(' '), argument?.toBooleanStrictOrNull() ?: argument)}")
            // Waits until the call's events have come: 0.5 s with nothing new or, while recording
            // without autoStop, 0.5 s after the WAV file has all been played.
            var newsAt = System.currentTimeMillis()
            var playedAt = Long.MAX_VALUE
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val events = dart.events.toList()
                val logs = ShadowLog.getLogs()
                val news = events.drop(eventsShown).map { "event ${it.method} ${it.arguments}${fileSize(it)}" } +
                    logs.drop(logsShown).map { "log ${it.tag}: ${it.msg}" }
                eventsShown = events.size
                logsShown = logs.size
                news.forEach { println(it) }
                val asked = shadowOf(dart.activity).lastRequestedPermission
                if (asked != null && asked !== request) {
                    request = asked
                    println("permission request ${asked.requestedPermissions.toList()} code ${asked.requestCode}")
                }
                val now = System.currentTimeMillis()
                if (news.isNotEmpty()) newsAt = now
                val recording = events.lastOrNull { it.method.matches(Regex(".*_(start|stop|exp)")) }
                    ?.method?.endsWith("_start") == true
                if (recording && !MethodChannelPlugin.autoStop && microphone.played()) playedAt = minOf(playedAt, now)
                if (now - newsAt >= 500 || now - playedAt >= 500) break
                Thread.sleep(50)
            }
        }
    }

    // The size of the recording that a final data event names.
    private fun fileSize(event: MethodCall) = ((event.arguments as? Map<*, *>)?.get("audioFilePath") as? String)
        ?.takeIf { it.isNotEmpty() }?.let { " (file: ${File(it).length()} bytes)" } ?: ""

    private fun readWav(file: File): ShortArray {
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var chunk = 12
        while (String(wav.array(), chunk, 4) != "data") chunk += 8 + wav.getInt(chunk + 4)
        val samples = ShortArray(wav.getInt(chunk + 4) / 2)
        wav.position(chunk + 8)
        wav.asShortBuffer().get(samples)
        return samples
    }
}
