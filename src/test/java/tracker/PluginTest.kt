/*
 * These tests check the plugin's replies to Dart calls under Robolectric. Each test instance
 * builds its own DartSide, so MainActivity starts afresh for every test. The calls covered are the
 * plain replies, the device id, and the proxy check across combinations of network settings. They
 * also cover the activation behind start and getBaiduVid, and the start of Firebase.
 */
package tracker

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.provider.Settings
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PluginTest {

    private val dart = DartSide()

    @Test
    fun theActivitysStartRegistersThePlugin() {
        assertNotNull(MethodChannelPlugin.plugin)
        // A reply of any kind other than notImplemented shows that a handler is set, since a
        // channel without one answers notImplemented.
        assertEquals("success", dart.call("getClickId")?.kind)
    }

    @Test
    fun getClickIdRepliesEmpty() = assertEquals(Reply("success", ""), dart.call("getClickId"))

    /**
     * The expected reply is the argument appended to a fixed prefix.
     */
    @Test
    fun sendEchoesItsArgument() =
        assertEquals(Reply("success", "MethodChannelPlugin收到：hello"), dart.call("send", "hello"))

    @Test
    fun anUnknownMethodIsNotImplemented() = assertEquals(Reply("notImplemented", null), dart.call("nosuch"))

    @Test
    fun getAndroidIdRepliesTheDevicesId() {
        // Robolectric's settings store holds the id, and the reply must return it unchanged.
        Settings.Secure.putString(dart.activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(Reply("success", "9774d56d682e549c"), dart.call("getAndroidId"))
    }

    @Test
    fun isProxyEnabledOnlyOnWifiWithALinkAndADefaultProxy() {
        val manager = dart.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork
        val proxy = ProxyInfo.buildDirectProxy("proxy.local", 8080)
        // This sets the active network's transport, its link proxy and the default proxy, then
        // returns the reply's value.
        fun networkIs(transport: Int, linkProxy: ProxyInfo?, defaultProxy: ProxyInfo?): Any? {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
            shadowOf(manager).setLinkProperties(network, LinkProperties().apply { httpProxy = linkProxy })
            shadowOf(manager).setProxyForNetwork(null, defaultProxy)
            return dart.call("isProxyEnabled")?.value
        }
        // Only this first case expects true: Wi-Fi with both proxies set. Dropping either proxy,
        // or using cellular, gives false.
        assertEquals(true, networkIs(NetworkCapabilities.TRANSPORT_WIFI, proxy, proxy))
        assertEquals(false, networkIs(NetworkCapabilities.TRANSPORT_WIFI, proxy, null))
        assertEquals(false, networkIs(NetworkCapabilities.TRANSPORT_WIFI, null, proxy))
        assertEquals(false, networkIs(NetworkCapabilities.TRANSPORT_CELLULAR, proxy, proxy))
        // With no active network, the call still succeeds and answers false rather than an error.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals(Reply("success", false), dart.call("isProxyEnabled"))
    }

    @Test
    fun getBaiduVidIsAnErrorBeforeStartThenTheActivationsVisitorId() {
        // Before start no visitor id is stored, so the call replies with an error.
        assertEquals("error", dart.call("getBaiduVid")?.kind)
        dart.call("start")
        val vid = dart.call("getBaiduVid")?.value as String
        // The single log line shows that exactly one activation happened, and its visitor id
        // matches the reply.
        assertTrue(ShadowLog.getLogsForTag("ConversionService").single().msg.endsWith("visitor id $vid"))
    }

    @Test
    fun startStoresTheAgreementAndReportsTheActivationOnlyOnce() {
        assertEquals(Reply("success", "start service..."), dart.call("start"))
        val vid = dart.call("getBaiduVid")
        // The second start neither logs a second activation nor changes the stored id.
        dart.call("start")
        val prefs = dart.activity.getSharedPreferences(MethodChannelPlugin.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals(true, prefs.getBoolean(MethodChannelPlugin.AGREED_KEY, false))
        assertEquals(1, ShadowLog.getLogsForTag("ConversionService").size)
        assertEquals(vid, dart.call("getBaiduVid"))
    }

    @Test
    fun initializeFirebaseAppStartsTheDefaultAppWithTheProjectsOptions() {
        assertEquals(Reply("success", "initialize FirebaseApp..."), dart.call("initializeFirebaseApp"))
        // The project id comes from the options held in the test app's resources.
        assertEquals("tracker-app", FirebaseApp.getInstance().options.projectId)
    }
}
