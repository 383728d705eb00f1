/*
 * Gives each app test a shared base. launch() sets the network state and then starts MainActivity
 * through AndroidHost. The getters then reach the live activity, its WebView, the offline screen
 * and the app's preferences. Every getter reads the current controller, so a second launch() in
 * one test moves them all to the new activity. Calling any of them before launch() fails, because
 * controller is lateinit.
 */
package `in`.gardato.forgeone

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import `in`.gardato.forgeone.stubs.AndroidHost
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app starts it, and reaches its views and the host's events. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app get() = RuntimeEnvironment.getApplication()
    protected val preferences get() = app.getSharedPreferences("forge_one_preferences", 0)
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()
    protected val webView get() = activity.findViewById<WebView>(R.id.webView)
    protected val offlineLayout get() = activity.findViewById<View>(R.id.offlineLayout)
    protected val lastLoadedUrl get() = shadowOf(webView).lastLoadedUrl

    /**
     * The network state is set before the activity starts, so it is already in place when the
     * activity is created.
     */
    protected fun launch(online: Boolean = true, intent: Intent = AndroidHost.launchIntent()) {
        AndroidHost.setOnline(online)
        controller = AndroidHost.launch(intent)
    }

    protected fun finishPage(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

    /** The WebView's request for [url] in its main frame. */
    protected fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs whatever is queued on the main looper, so posted work finishes before the next
     * assertion.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
