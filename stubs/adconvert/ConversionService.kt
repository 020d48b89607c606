/*
 * Stand-in for the ad-conversion (attribution) service, an ad service that is not rebuilt here:
 * it logs each activation it is told of and assigns the install a new visitor id then.
 */
package adconvert

import android.util.Log
import java.util.UUID

object ConversionService {

    fun activate(packageName: String, deviceId: String?, screen: String): String {
        val vid = UUID.randomUUID().toString()
        Log.i("ConversionService", "activation of $packageName on device $deviceId from $screen: visitor id $vid")
        return vid
    }
}
