/*
 * Drives ForgePullToRefreshLayout with synthetic touch events inside the running activity. It
 * checks the reload count, the indicator's alpha and the WebView's translation. pull() sends a
 * down near the top, twenty small moves and an up, so the layout sees a gradual drag.
 */
package `in`.gardato.forgeone

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import `in`.gardato.forgeone.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PullToRefreshTest : AppTest() {

    private val layout get() = activity.findViewById<View>(R.id.pullToRefreshLayout)
    private val indicator get() = activity.findViewById<View>(R.id.refreshIndicator)

    private fun send(action: Int, y: Float) =
        layout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f, y, 0))

    /** A finger moving [dp] down from near the top, in small steps, then lifted unless [lift] is false. */
    private fun pull(dp: Float, lift: Boolean = true) {
        // The distance is converted from dp to pixels, so a pull covers the same distance at any
        // density. The threshold is 80 dp and the drag rate is 0.5. A 400 dp pull would move the
        // target 200 dp, so it stops at the 120 dp cap, past the threshold. A 100 dp pull moves it
        // under 50 dp, below the threshold.
        val px = dp * activity.resources.displayMetrics.density
        send(MotionEvent.ACTION_DOWN, 10f)
        for (step in 1..20) send(MotionEvent.ACTION_MOVE, 10f + px * step / 20)
        if (lift) send(MotionEvent.ACTION_UP, 10f + px)
    }

    @Test
    fun pullPastThresholdReloadsOnceAndPageFinishEndsSpin() {
        launch()
        pull(400f)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(1f, indicator.alpha)
        pull(400f)
        assertEquals("a drag while refreshing starts no second refresh", 1, shadowOf(webView).reloadInvocations)

        // After the page finishes and the looper idles, the indicator is hidden and the page is
        // back at rest. A load error after a later pull is expected to end the spin the same way.
        finishPage("https://gardato.in/")
        idle()
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)

        pull(400f)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://gardato.in/"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idle()
        assertEquals(0f, indicator.alpha)
    }

    @Test
    fun pullBelowThresholdSpringsBack() {
        launch()
        pull(100f, lift = false)
        assertTrue("the indicator follows the pull", indicator.alpha > 0f && indicator.alpha < 1f)
        assertTrue("the page follows the pull", webView.translationY > 0f)
        send(MotionEvent.ACTION_UP, 110f)
        idle()
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)
    }

    @Test
    fun pullWithoutConnectionIsCancelledWithToast() {
        launch()
        // The network goes offline after launch, so a pull past the threshold must reload nothing.
        AndroidHost.setOnline(false)
        pull(400f)
        idle()
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPullWhileTheChildCanScrollUp() {
        launch()
        // Robolectric's WebView has no scrollable content, so the child's answer is given here.
        (layout as ForgePullToRefreshLayout).setCanChildScrollUpCallback { true }
        pull(400f)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)
    }
}
