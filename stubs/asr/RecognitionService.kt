/*
 * Stand-in for the cloud speech-recognition service that the speech engine streams its audio to;
 * the service cannot be had here and no served package recognises speech. It does not recognise
 * words: its text is measured from the audio it is sent, how long the voiced part lasted.
 */
package asr

import java.util.Locale

class RecognitionService(private val sampleRate: Int) {
    private var sessions = 0

    fun open(): Session = Session("session-${++sessions}")

    inner class Session(val id: String) {
        private var samples = 0L
        private var voicedSamples = 0L
        private var lastText: String? = null

        /** Takes count samples of PCM; answers the new partial text, or null when it is unchanged. */
        fun send(pcm: ShortArray, count: Int): String? {
            samples += count
            // A stretch counts as voiced when its mean absolute sample is above 1% of full scale.
            if (count > 0 && (0 until count).sumOf { Math.abs(pcm[it].toInt()) } / count > 327) {
                voicedSamples += count
            }
            val text = "voiced ${seconds(voicedSamples)} s"
            return if (text == lastText) null else text.also { lastText = it }
        }

        /** The final text, once all the audio has been sent. */
        fun finish(): String = "voiced ${seconds(voicedSamples)} s of ${seconds(samples)} s"

        private fun seconds(count: Long) = String.format(Locale.US, "%.1f", count.toDouble() / sampleRate)
    }
}
