package vid

import android.content.Context
import convert.ConvertManager

object VidHelper {

    /** The visitor id that the ad-conversion service gave this install at its activation; null before. */
    @JvmStatic
    fun getVid(context: Context): String? =
        context.getSharedPreferences(ConvertManager.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(ConvertManager.VID_KEY, null)
}
