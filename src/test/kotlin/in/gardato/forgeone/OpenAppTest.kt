/*
 * Checks the first screen at launch: online, the home page or the stored last_url is loaded;
 * offline, the offline screen replaces the WebView and nothing is loaded.
 */
package `in`.gardato.forgeone

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class OpenAppTest : AppTest() {

    @Test
    fun onlineLoadsHomeThenRememberedPage() {
        launch(online = true)
        assertEquals("https://gardato.in", lastLoadedUrl)

        preferences.edit().putString("last_url", "https://gardato.in/shop/cart").commit()
        launch(online = true)
        assertEquals("https://gardato.in/shop/cart", lastLoadedUrl)
    }

    @Test
    fun offlineShowsOfflineScreen() {
        launch(online = false)
        assertEquals(View.VISIBLE, offlineLayout.visibility)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(null, lastLoadedUrl)
    }
}
