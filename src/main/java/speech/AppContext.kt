package speech

import android.content.Context

/** The application's Context, for code that is handed none; the app's start sets it. */
object AppContext {
    private lateinit var context: Context

    fun set(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun get(): Context = context
}
