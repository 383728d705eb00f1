package `in`.gardato.forgeone

import android.view.View
import android.webkit.WebView
import `in`.gardato.forgeone.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenAppTest {

    private fun lastLoadedUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun onlineLoadsHomeThenRememberedPage() {
        AndroidHost.setOnline(true)
        assertEquals("https://gardato.in", lastLoadedUrl(AndroidHost.launch().get()))

        RuntimeEnvironment.getApplication()
            .getSharedPreferences("forge_one_preferences", 0).edit()
            .putString("last_url", "https://gardato.in/shop/cart").commit()
        assertEquals("https://gardato.in/shop/cart", lastLoadedUrl(AndroidHost.launch().get()))
    }

    @Test
    fun offlineShowsOfflineScreen() {
        AndroidHost.setOnline(false)
        val activity = AndroidHost.launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webView).visibility)
        assertEquals(null, lastLoadedUrl(activity))
    }
}
