package speech

import java.io.File

/** The recordings: WAV files in the app's audio folder, named by the time they start. */
object AudioFiles {

    fun newFile(): File {
        val dir = File(AppContext.get().filesDir, "audio")
        dir.mkdirs()
        return File(dir, "asr_${System.currentTimeMillis()}.wav")
    }

    /** The full path of a recording, or "" when there is none. */
    @JvmStatic
    fun getPath(file: File?): String = file?.absolutePath ?: ""
}
