// Stand-in for the parts of the Android host that Robolectric leaves to its caller: the network
// state that the system would report, and the manifest's content providers that the system would
// create before the first activity. Used by the start (StartApp) and the tests.
package `in`.gardato.forgeone.stubs

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import `in`.gardato.forgeone.MainActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

object AndroidHost {

    private val application get() = RuntimeEnvironment.getApplication()

    /** Reports the default network as validated (online) or as connected without validation. */
    fun setOnline(online: Boolean): NetworkCapabilities {
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        return capabilities
    }

    /** The launcher's intent for this app, as the manifest declares it. */
    fun launchIntent(): Intent =
        application.packageManager.getLaunchIntentForPackage(application.packageName)!!

    /**
     * Starts the app's process: a new process holds no FirebaseApp and no token store yet; then the
     * manifest's providers are created and MainActivity starts from [intent], as Android does.
     */
    fun launch(intent: Intent = launchIntent()): ActivityController<MainActivity> {
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest")
            .apply { isAccessible = true }.invoke(null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${application.packageName}.firebaseinitprovider")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
}
