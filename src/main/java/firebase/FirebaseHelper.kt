package firebase

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp

/** Starts Firebase: the default FirebaseApp, with the options that the app's resources hold. */
object FirebaseHelper {

    @JvmStatic
    fun initialize(context: Context) {
        val app = FirebaseApp.initializeApp(context)
        Log.d("FirebaseHelper", "default FirebaseApp of project ${app?.options?.projectId}")
    }
}
