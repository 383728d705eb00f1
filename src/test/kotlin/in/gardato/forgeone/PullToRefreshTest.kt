package `in`.gardato.forgeone

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import `in`.gardato.forgeone.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PullToRefreshTest {

    private lateinit var activity: MainActivity
    private val layout get() = activity.findViewById<View>(R.id.pullToRefreshLayout)
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val indicator get() = activity.findViewById<View>(R.id.refreshIndicator)

    private fun start(online: Boolean) {
        AndroidHost.setOnline(online)
        activity = AndroidHost.launch().get()
    }

    /** A finger moving [dp] down from near the top, in small steps, then lifted. */
    private fun pull(dp: Float) {
        val px = dp * activity.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            layout.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 10f)
        for (step in 1..20) send(MotionEvent.ACTION_MOVE, 10f + px * step / 20)
        send(MotionEvent.ACTION_UP, 10f + px)
    }

    @Test
    fun pullPastThresholdReloadsOnceAndPageFinishEndsSpin() {
        start(online = true)
        pull(400f)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(1f, indicator.alpha)
        pull(400f)
        assertEquals("a drag while refreshing starts no second refresh", 1, shadowOf(webView).reloadInvocations)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://gardato.in/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)
    }

    @Test
    fun pullBelowThresholdSpringsBack() {
        start(online = true)
        pull(100f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)
    }

    @Test
    fun pullWithoutConnectionIsCancelledWithToast() {
        start(online = true)
        AndroidHost.setOnline(false)
        pull(400f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPullWhileTheChildCanScrollUp() {
        start(online = true)
        // Robolectric's WebView has no scrollable content, so the child's answer is given here.
        (layout as ForgePullToRefreshLayout).setCanChildScrollUpCallback { true }
        pull(400f)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(0f, indicator.alpha)
        assertEquals(0f, webView.translationY)
    }
}
