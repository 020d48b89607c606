/*
 * Bridges a Flutter app and native Android services over method channels. setup must run first: it
 * stores the engine and creates the single handler instance that the companion's plugin field and
 * startRecord rely on. Calls from Dart arrive in onMethodCall and are dispatched by name to the
 * speech engine, Firebase, device id, proxy check and conversion helpers. Speech events travel
 * back the other way: startRecognition registers a callback whose handlers build a channel named
 * plugin_apple from the stored engine and post invokeMethod onto the main thread. A
 * shared-preferences flag limits the conversion setup in startService to the first call while the
 * flag stays stored.
 */
package tracker

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import convert.ConvertManager
import firebase.FirebaseHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import speech.AppContext
import speech.AudioFiles
import speech.SpeechEngine
import vid.VidHelper

/**
 * Handles calls on the "MethodChannelPlugin" channel; the constructor is private, so instances
 * come only from setup, which keeps the activity for permissions, preferences and helper calls.
 */
class MethodChannelPlugin private constructor(private val activity: Activity) : MethodChannel.MethodCallHandler {

    companion object {

        /**
         * Tag used by every speech-callback log line below.
         */
        val TAG = this::class.java.simpleName

        /**
         * Set by setup; reading it earlier, for example through startRecord, throws
         * UninitializedPropertyAccessException because it is lateinit.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var plugin: MethodChannelPlugin
        /**
         * File name and key of the private preferences that hold the one-time agreement flag read
         * by hasAgreed and written by markAgreed.
         */
        const val PREFS_NAME = "USER_STATE_SP"
        const val AGREED_KEY = "ALREADY_AGREE"

        /**
         * Shared recording mode: startAsrRecord overwrites it from Dart, and startRecord reuses
         * the last value when recording is started from native code.
         */
        var autoStop = false

        /**
         * Speech callbacks may fire off the main thread, and Flutter platform channels must be
         * invoked on the platform (main) thread, so every outgoing invokeMethod is posted through
         * this handler.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Source of the messenger for outgoing events; while it is null each callback builds no
         * channel and its event is dropped by the safe call.
         */
        var flutterEngine: FlutterEngine? = null

        var speechReady = false
        var speechActive = false

        /**
         * Must be called once the engine exists and before any Dart call; messenger must be
         * non-null or the !! throws NullPointerException.
         */
        @JvmStatic
        fun setup(
            engine: FlutterEngine, messenger: BinaryMessenger?, activity: Activity
        ) {
            this.flutterEngine = engine
            val channel =
                MethodChannel(messenger!!, "MethodChannelPlugin")
            // A repeated setup replaces the shared instance, so the most recent activity is the
            // one used afterwards.
            this.plugin = MethodChannelPlugin(activity)
            channel.setMethodCallHandler(plugin)
        }

        /**
         * Reads the Settings.Secure ANDROID_ID for this device, user and app signing key; it is
         * logged at error level on every call.
         */
        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String {
            Log.e("PluginService", "getAndroidID")
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        /**
         * Packs a recognition result into an all-string map for Dart. For example, data "hi" with
         * isFinal true gives data=hi, isFinal="true" and the recorded file's path; data null with
         * isFinal false gives only isFinal="false" and audioFilePath="".
         */
        private fun toSpeechMap(data: String?, isFinal: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            if (data != null) {
                map["data"] = data
            }
            map["isFinal"] = isFinal.toString()
            map["audioFilePath"] =
                if (isFinal) AudioFiles.getPath(SpeechEngine.audioFile) else ""
            return map
        }

        /**
         * Native entry point for recording: it goes through the shared plugin, so setup must have
         * run, and it uses whatever autoStop was last set.
         */
        @JvmStatic
        fun startRecord() {
            Log.e("PluginService", "startAsrEngineRecord")
            plugin.startRecognition(autoStop)
        }

        /**
         * Only logs; it prepares nothing that later calls depend on.
         */
        @JvmStatic
        fun init(context: Context) {
            Log.d("MethodChannelPlugin", "init")
        }
    }


    /**
     * Every branch replies through result exactly once; unknown method names fall through to
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        println("MethodChannelPlugin call method: ${call.method}, arguments: ${call.arguments}")

        when (call.method) {
            "getClickId" -> {
                result.success("")
            }

            "startAsrRecord" -> {
                // The engine is initialised before every start, so Dart need not call
                // initAsrEngine first.
                this.initEngine()
                // A missing or non-Boolean argument becomes false: arguments true gives autoStop
                // true, while null or "yes" gives false.
                autoStop = call.arguments as? Boolean ?: false
                startRecognition(autoStop)
                // This reply only confirms the request and the mode; the recognised text arrives
                // later as separate events on the plugin_apple channel.
                result.success("start asr record: autoStop(是否自动判停):$autoStop")
            }

            "initAsrEngine" -> {
                this.initEngine()
                result.success("init asr engine...")
            }

            "initializeFirebaseApp" -> {
                FirebaseHelper.initialize(activity)
                result.success("initialize FirebaseApp...")
            }

            "stopAsrRecord" -> {
                stopRecording()
                result.success("stop asr record.")
            }

            "start" -> {
                this.startService()
                result.success("start service...")
            }

            "getAndroidId" -> {
                // Replies with the raw device id string from getAndroidId, after logging it.
                val androidId = getAndroidId(activity)
                Log.d("MethodChannelPlugin", "getAndroidId: $androidId")
                result.success(androidId)
            }

            "getBaiduVid" -> {
                // Replies with whatever VidHelper returns for the activity.
                result.success(this.getBaiduVid(activity))
            }

            "isProxyEnabled" -> {
                result.success(this.isProxyEnabled(activity))
            }

            "send" -> {
                // Echoes the received arguments back inside a fixed reply string.
                result.success("MethodChannelPlugin收到：${call.arguments}")
            }

            else -> {
                result.notImplemented()
            }
        }

    }

    /**
     * Stopping goes through the SpeechEngine singleton; the callback passed in startRecognition is
     * what then reports the stop event.
     */
    private fun stopRecording() {
        SpeechEngine.getInstance().stop()
    }

    /**
     * Initialises the shared SpeechEngine instance that startRecognition and stopRecording also
     * use.
     */
    private fun initEngine() {
        SpeechEngine.getInstance().init()
    }

    // True only on Wi-Fi when both the link HTTP proxy and the default proxy are set
    private fun isProxyEnabled(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, the check ends early with false.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        val proxyInfo = connectivityManager.getLinkProperties(network)?.httpProxy
        val defaultProxy = connectivityManager.defaultProxy
        val isWiFi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

        // For example, Wi-Fi with a link proxy but no default proxy gives false, and cellular with
        // both proxies set also gives false, because all three conditions must hold.
        return isWiFi && proxyInfo != null && defaultProxy != null
    }

    /**
     * Returns the value from VidHelper; the !! turns a null result into a NullPointerException
     * inside the calling branch.
     */
    fun getBaiduVid(context: Context): String {
        return VidHelper.getVid(context)!!
    }

    /**
     * Returns true when every listed permission is already granted, or on API levels below 23,
     * which have no runtime permissions. Otherwise it asks the system only for the missing ones
     * and returns false straight away; the user's answer arrives later in the activity's
     * permission callback under the request code shown.
     */
    private fun checkPermissions(activity: Activity, permissions: List<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val needPermissions = ArrayList<String>()
            for (permission in permissions) {
                // Grant state is read through the AppContext application context, while the
                // request itself needs the activity.
                if (ContextCompat.checkSelfPermission(
                        AppContext.get().applicationContext,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    needPermissions.add(permission)
                }
            }
            if (needPermissions.isEmpty()) {
                return true
            }
            ActivityCompat.requestPermissions(
                activity,
                needPermissions.toTypedArray(),
                999
            )
            return false
        }
        return true
    }

    /**
     * apply writes asynchronously, but the in-memory preferences already show true to a hasAgreed
     * call that follows.
     */
    fun markAgreed() {
        getPrefs().edit().putBoolean(AGREED_KEY, true).apply()
    }

    fun getPrefs(): SharedPreferences {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Reports false until markAgreed has run, because the default is false.
     */
    fun hasAgreed(): Boolean {
        return getPrefs().getBoolean(AGREED_KEY, false)
    }


    /**
     * Because the flag is written before ConvertManager.init, any later "start" call skips the
     * init, even when this call's init did not complete.
     */
    private fun startService() {
        Log.d("MethodChannelPlugin", "start")
        if (!this.hasAgreed()) {
            markAgreed()
            Log.d("MethodChannelPlugin", "BDConvert init 1")
            ConvertManager
                .init(activity.applicationContext, activity)
        }
    }

    /**
     * Starts recognition with a callback that forwards each engine event to Dart. Each handler
     * builds a new plugin_apple channel from the current engine, so it picks up an engine set
     * after the call; it fills a string map and posts the invoke to the main thread. The Result
     * objects only log, so nothing Dart replies changes native state.
     */
    fun startRecognition(autoStop: Boolean = false) {
        SpeechEngine.getInstance().start(autoStop, object : SpeechEngine.Callback {

            override fun onSpeechStart(data: String?) {
                Log.e(TAG, "onSpeechStart: data->${data}")
                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // Only a non-null data value is sent, so Dart may receive an empty map.
                val map = HashMap<String, String>()
                if (data != null) {
                    map["data"] = data
                }
                // The channel is captured before posting; if it was null the posted block does
                // nothing.
                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_start",
                        map,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_start: success")
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_start: error")
                            }

                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_start: notImplemented")
                            }
                        })
                }
            }

            override fun onSpeechStop(data: String?) {
                Log.e(TAG, "onSpeechStop: data->${data}")
                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // Same shape as the start event: a data entry is present only when data is
                // non-null.
                val map = HashMap<String, String>()
                if (data != null) {
                    map["data"] = data
                }

                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_stop",
                        map,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_stop: success")
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_stop: error")
                            }

                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_stop: notImplemented")
                            }
                        })
                }
            }

            override fun onSpeechConnected(data: String?) {
                Log.e(TAG, "onSpeechConnected: data->${data}")
                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // The connected event carries the same optional data entry as start and stop.
                val map = HashMap<String, String>()
                if (data != null) {
                    map["data"] = data
                }
                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_connected",
                        map,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_connected: success")
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_connected: error")
                            }

                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_connected: notImplemented")
                            }
                        })
                }

            }

            override fun onSpeechResult(data: String?, isFinish: Boolean) {
                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // Unlike the other events, results go through toSpeechMap, so a final result also
                // carries the recorded audio file's path.
                val speechMapData = toSpeechMap(data, isFinish)

                Log.e(
                    TAG,
                    "onSpeechResult: isFinal->$isFinish; data->$data; speechMapData->$speechMapData"
                )

                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_data",
                        speechMapData,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(
                                    TAG, "android_doubao_recorder_data: success"
                                )
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_data: error")
                            }

                            override fun notImplemented() {
                                Log.e(
                                    TAG, "android_doubao_recorder_data: notImplemented"
                                )
                            }
                        })
                }
            }

            // Missing permissions are not reported to Dart; this handler instead triggers the
            // system request for those still missing, and recording has to be started again
            // afterwards.
            override fun onSpeechPermissionError(permissions: List<String>) {

                Log.e(TAG, "onSpeechPermissionError: error->${permissions}")

                checkPermissions(activity, permissions)
            }

            override fun onSpeechError(error: String?) {

                Log.e(TAG, "onSpeechError: error->${error}")

                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // The error text is sent under the key "error" rather than "data", and the map is
                // empty when the text is null.
                val map = HashMap<String, String>()
                if (error != null) {
                    map["error"] = error
                }
                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_exp",
                        map,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_exp: success")
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_exp: error")
                            }

                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_exp: notImplemented")
                            }
                        })
                }

            }

            override fun onSpeechVolume(data: String?){
                Log.e(TAG, "onSpeechVolume: volume->${data}")

                val channel =
                    flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                        MethodChannel(
                            messenger,
                            "plugin_apple"
                        )
                    }
                // The volume arrives as a string and is forwarded unchanged under the key
                // "volume".
                val map = HashMap<String, String>()
                if (data != null) {
                    map["volume"] = data
                }
                mainHandler.post {
                    channel?.invokeMethod(
                        "android_doubao_recorder_volume",
                        map,
                        object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_volume: success")
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                Log.e(TAG, "android_doubao_recorder_volume: error")
                            }

                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_volume: notImplemented")
                            }
                        })
                }
            }
        })
    }

}
