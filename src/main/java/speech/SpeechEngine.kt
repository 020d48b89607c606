/*
 * The engine is a single instance shared by the whole process, and its work is split between two
 * threads. start and stop run on the caller's thread, while record runs on a worker thread. The
 * volatile recording flag is how the caller tells the worker to finish. A recording writes PCM
 * behind a zeroed 44-byte header and passes each 100 ms buffer to both the level check and a
 * recognition session. Once the loop ends, the header is filled in.
 */
package speech

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import asr.RecognitionService
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * Records speech from the microphone into a WAV file (16 kHz mono 16-bit PCM) and streams it to
 * the recognition service, whose text comes back through the Callback. init prepares the service
 * client; start records on a worker thread until stop, or with autoStop until a stretch of
 * silence follows speech. Callbacks other than the permission error come from the worker thread.
 */
class SpeechEngine private constructor() {

    /**
     * onSpeechConnected receives the session id, and onSpeechVolume receives the level in whole dB
     * as text. onSpeechResult receives partial texts with isFinish false, then one final text with
     * isFinish true just before onSpeechStop.
     */
    interface Callback {
        fun onSpeechStart(data: String?)
        fun onSpeechStop(data: String?)
        fun onSpeechConnected(data: String?)
        fun onSpeechResult(data: String?, isFinish: Boolean)
        fun onSpeechPermissionError(permissions: List<String>)
        fun onSpeechError(error: String?)
        fun onSpeechVolume(data: String?)
    }

    companion object {
        const val SAMPLE_RATE = 16000

        // One buffer holds 100 ms; its level is 10*log10 of the mean square sample, in dB.
        private const val BUFFER_SAMPLES = SAMPLE_RATE / 10
        /**
         * A buffer counts as speech above 40 dB, which is a mean square above 9999. For example, a
         * sine of amplitude 8000 has a mean square of 32,000,000, which is about 75 dB.
         */
        private const val SPEECH_LEVEL = 40.0

        // With autoStop, this much silence after speech ends the recording.
        private const val SILENCE_SAMPLES = SAMPLE_RATE * 8 / 10

        private val instance = SpeechEngine()

        /** The WAV file of the latest recording. */
        @Volatile
        @JvmStatic
        var audioFile: File? = null

        @JvmStatic
        fun getInstance() = instance
    }

    private var service: RecognitionService? = null

    /**
     * It is volatile because stop clears it from the caller's thread, while the worker reads it on
     * every buffer and clears it itself on autoStop.
     */
    @Volatile
    private var recording = false
    private var worker: Thread? = null

    fun init() {
        if (service == null) service = RecognitionService(SAMPLE_RATE)
    }

    fun start(autoStop: Boolean, callback: Callback) {
        val permission = Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(AppContext.get(), permission) != PackageManager.PERMISSION_GRANTED) {
            callback.onSpeechPermissionError(listOf(permission))
            return
        }
        val service = service ?: return callback.onSpeechError("speech engine not initialised")
        // This ends and joins any earlier recording, so only one worker runs at a time. It must
        // come before recording is set, or stop would clear the new flag.
        stop()
        recording = true
        worker = thread(name = "SpeechEngine") { record(service, autoStop, callback) }
    }

    /** Ends the recording and waits until its final result and stop have been reported. */
    fun stop() {
        recording = false
        // This blocks until record returns, which is after the header, the final result and
        // onSpeechStop; with no worker it returns at once.
        worker?.join()
        worker = null
    }

    @SuppressLint("MissingPermission")
    private fun record(service: RecognitionService, autoStop: Boolean, callback: Callback) {
        // The buffer is at least 3200 bytes, enough for one 1600-sample buffer, or the platform
        // minimum when that is larger.
        val bufferBytes = maxOf(
            BUFFER_SAMPLES * 2,
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferBytes
        )
        try {
            if (recorder.state != AudioRecord.STATE_INITIALIZED) throw IOException("microphone unavailable")
            val file = AudioFiles.newFile()
            // Writing 44 zero bytes reserves room for the header, whose sizes are known only after
            // the loop.
            RandomAccessFile(file, "rw").use { out ->
                out.write(ByteArray(44))
                recorder.startRecording()
                audioFile = file
                callback.onSpeechStart(null)
                val session = service.open()
                callback.onSpeechConnected(session.id)
                val pcm = ShortArray(BUFFER_SAMPLES)
                val bytes = ByteBuffer.allocate(BUFFER_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN)
                var heardSpeech = false
                var silentSamples = 0
                while (recording) {
                    val read = recorder.read(pcm, 0, BUFFER_SAMPLES)
                    // A negative count is an AudioRecord error code such as -3. It ends the
                    // recording through onSpeechError, without onSpeechStop.
                    if (read < 0) throw IOException("microphone read failed: $read")
                    bytes.clear()
                    var squares = 0.0
                    for (i in 0 until read) {
                        bytes.putShort(pcm[i])
                        // The sum is kept as a Double because 1600 squares of 32767 exceed the Int
                        // range.
                        squares += pcm[i] * pcm[i].toDouble()
                    }
                    out.write(bytes.array(), 0, read * 2)
                    // Adding 1 keeps log10 defined on pure silence, which then gives 0 dB, and
                    // maxOf guards against a read of zero samples.
                    val level = 10 * log10(1 + squares / maxOf(read, 1))
                    callback.onSpeechVolume(level.roundToInt().toString())
                    session.send(pcm, read)?.let { callback.onSpeechResult(it, false) }
                    // heardSpeech must be set before autoStop can end the recording, so leading
                    // silence never ends it. After speech, 8 quiet buffers of 1600 samples reach
                    // 12800 samples and end it 0.8 s after the last loud buffer.
                    if (level > SPEECH_LEVEL) {
                        heardSpeech = true
                        silentSamples = 0
                    } else {
                        silentSamples += read
                    }
                    if (autoStop && heardSpeech && silentSamples >= SILENCE_SAMPLES) recording = false
                }
                // The order matters: the recorder stops, the header gets the final length, the
                // final text is reported, and onSpeechStop comes last.
                recorder.stop()
                writeWavHeader(out)
                callback.onSpeechResult(session.finish(), true)
                callback.onSpeechStop(null)
            }
        } catch (e: Exception) {
            callback.onSpeechError(e.message)
        } finally {
            recording = false
            recorder.release()
        }
    }

    private fun writeWavHeader(out: RandomAccessFile) {
        // For example, 1.8 s is 28800 samples or 57600 data bytes, so the RIFF size is 57636. The
        // fixed fields declare PCM, one channel, a byte rate of 32000 and 2-byte frames.
        val dataBytes = (out.length() - 44).toInt()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(dataBytes)
        out.seek(0)
        out.write(header.array())
    }
}
