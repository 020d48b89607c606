package tracker

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import speech.AppContext

/**
 * The app's start: registers the plugin on the engine that Flutter creates, after giving the
 * speech code the application's context.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        AppContext.set(this)
        MethodChannelPlugin.setup(flutterEngine, flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
