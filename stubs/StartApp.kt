// The start: Robolectric, standing in for Android, launches MainActivity from the launcher intent
// and prints what came up. Run with `mvn test -Dtest=StartApp` (add -Doffline=true for no network).
package `in`.gardato.forgeone.stubs

import android.view.View
import android.webkit.WebView
import `in`.gardato.forgeone.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidHost.setOnline(!java.lang.Boolean.getBoolean("offline"))
        val activity = AndroidHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        if (activity.findViewById<View>(R.id.offlineLayout).visibility == View.VISIBLE) {
            println("Forge One: offline screen shown (no validated network)")
        } else {
            println("Forge One: WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        }
    }
}
