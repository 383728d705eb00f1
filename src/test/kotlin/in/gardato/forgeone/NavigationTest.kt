/*
 * Checks how MainActivity handles navigation: which finished pages it remembers and reopens at the
 * next launch, which links stay in the WebView, go to another app or need confirmation, how the
 * offline screen follows network callbacks, how back is handled and where notification links lead.
 * Each test calls the WebView's clients and the activity controller directly. It reads the results
 * from Robolectric's shadows, the stored preferences and the latest toast.
 */
package `in`.gardato.forgeone

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import `in`.gardato.forgeone.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class NavigationTest : AppTest() {

    /**
     * Returns the WebView client's decision for a main-frame request: false keeps the page in the
     * WebView, and true means the app handled it some other way.
     */
    private fun tap(url: String): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))

    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    @Test
    fun onlyTheSitesOwnPagesAreRemembered() {
        launch()
        // Of these four finished pages, the test expects only the first to be stored; the callback
        // page with a code, the other host's page and the page with promo_code all leave last_url
        // unchanged.
        finishPage("https://gardato.in/shop?item=3")
        finishPage("https://gardato.in/oauth/callback?code=1&state=x")
        finishPage("https://www.google.com/search")
        finishPage("https://gardato.in/login?promo_code=1")
        assertEquals("https://gardato.in/shop?item=3", preferences.getString("last_url", null))
        launch()
        assertEquals("https://gardato.in/shop?item=3", lastLoadedUrl)

        // A stored page on another host is not reopened: the next launch opens the home page and
        // removes last_url.
        preferences.edit().putString("last_url", "https://evil.example/phish").commit()
        launch()
        assertEquals("https://gardato.in", lastLoadedUrl)
        assertNull(preferences.getString("last_url", null))
    }

    @Test
    fun linkPolicy() {
        launch()
        shadowOf(activity).clearNextStartedActivities()
        // Host matching is expected to ignore letter case, and the sign-in page of the other host
        // also stays in the WebView with no outside activity.
        assertFalse(tap("https://WWW.Gardato.in/cart"))
        assertFalse(tap("https://accounts.google.com/signin"))
        assertNull(nextStarted())

        assertTrue(tap("tel:+911234567890"))
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+911234567890")).toUri(0), nextStarted().toUri(0))
        assertTrue(tap("mailto:help@gardato.in"))
        assertEquals(Uri.parse("mailto:help@gardato.in"), nextStarted().data)

        // An outside web link asks first: the negative button starts nothing, and only the
        // positive button opens the link with ACTION_VIEW.
        assertTrue(tap("https://example.com/page"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(nextStarted())
        assertTrue(tap("https://example.com/page"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = nextStarted()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/page"), opened.data)

        // With activity checking on, an intent that no activity resolves fails to start, so the
        // app has to fall back to its no-browser toast.
        shadowOf(app).checkActivities(true)
        tap("https://example.com/other")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("No browser app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineScreenFollowsTheNetwork() {
        launch()
        finishPage("https://gardato.in/orders")
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork
        val callback = shadowOf(connectivityManager).networkCallbacks.single()

        // setOnline(false) only changes what ConnectivityManager reports; the callback is then
        // called by hand, as the system would call it.
        AndroidHost.setOnline(false)
        callback.onLost(network)
        idle()
        assertEquals(View.VISIBLE, offlineLayout.visibility)
        assertEquals(View.GONE, webView.visibility)

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, offlineLayout.visibility)

        // Coming back online hides the offline screen and loads the page that finished before the
        // loss.
        callback.onCapabilitiesChanged(network, AndroidHost.setOnline(true))
        idle()
        assertEquals(View.GONE, offlineLayout.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("https://gardato.in/orders", lastLoadedUrl)

        callback.onCapabilitiesChanged(network, AndroidHost.setOnline(false))
        idle()
        assertEquals(View.VISIBLE, offlineLayout.visibility)
        // This time the network returns with no callback, so Retry alone has to find the
        // connection and hide the offline screen.
        AndroidHost.setOnline(true)
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, offlineLayout.visibility)
    }

    @Test
    fun backGoesBackThenAsksTwiceToExit() {
        launch()
        // Two history entries let the WebView go back once. The second press has no page left, so
        // it asks to press again, and only the third press finishes the activity.
        shadowOf(webView).pushEntryToHistory("https://gardato.in")
        shadowOf(webView).pushEntryToHistory("https://gardato.in/shop")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationLinks() {
        // A notification link in the launch intent is loaded instead of the home page, and the
        // extra is removed from the activity's intent.
        val launchIntent = AndroidHost.launchIntent().putExtra("notification_link", "https://gardato.in/orders/7")
        launch(intent = launchIntent)
        assertEquals("https://gardato.in/orders/7", lastLoadedUrl)
        assertFalse(activity.intent.hasExtra("notification_link"))

        // A subdomain link is loaded through newIntent. A link to another host loads nothing but
        // still has its extra removed, and a blank link changes nothing.
        controller.newIntent(Intent().putExtra("notification_link", "https://shop.gardato.in/deal"))
        assertEquals("https://shop.gardato.in/deal", lastLoadedUrl)
        controller.newIntent(Intent().putExtra("notification_link", "https://evil.example/x"))
        assertFalse(activity.intent.hasExtra("notification_link"))
        controller.newIntent(Intent().putExtra("notification_link", " "))
        assertEquals("https://shop.gardato.in/deal", lastLoadedUrl)

        // Offline, nothing is loaded, but the link is still stored as last_url.
        launch(online = false, intent = AndroidHost.launchIntent().putExtra("notification_link", "https://gardato.in/orders/8"))
        assertNull(lastLoadedUrl)
        assertEquals("https://gardato.in/orders/8", preferences.getString("last_url", null))
    }

    @Test
    fun recreationShowsThePageAgain() {
        launch()
        // After recreate the WebView shows its page again. A callback page loaded just before
        // recreation is not shown again; the last finished page is loaded instead.
        webView.loadUrl("https://gardato.in/blog/1")
        controller.recreate()
        assertEquals("https://gardato.in/blog/1", webView.url)

        finishPage("https://gardato.in/blog/2")
        webView.loadUrl("https://gardato.in/auth/callback?code=9")
        controller.recreate()
        assertEquals("https://gardato.in/blog/2", lastLoadedUrl)
    }
}
