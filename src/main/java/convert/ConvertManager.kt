package convert

import adconvert.ConversionService
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings

/**
 * Reports the app's activation to the ad-conversion service and keeps the visitor id that the
 * service assigns this install, for VidHelper.
 */
object ConvertManager {
    const val PREFS_NAME = "CONVERT_SP"
    const val VID_KEY = "VID"

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun init(context: Context, activity: Activity) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val vid = ConversionService.activate(context.packageName, deviceId, activity.localClassName)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(VID_KEY, vid).apply()
    }
}
