/*
 * Checks that the push token is sent with the session cookie only from the site's own pages, is
 * stored once the site accepts it, and is not sent again after that. Before each launch, a token
 * is placed in Firebase's own store, so FirebaseMessaging can answer with device-token-1.
 * SiteServer answers the site's https requests on this machine and records each registration.
 */
package `in`.gardato.forgeone

import android.webkit.CookieManager
import `in`.gardato.forgeone.stubs.SiteServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PushTokenTest : AppTest() {

    private var site: SiteServer? = null

    @Before
    fun start() {
        // A device that already holds a token answers from Firebase's own store.
        val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        // The entry is keyed by the sender id, and its appVersion is the installed version code.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|${app.getString(R.string.gcm_defaultSenderId)}|*",
                JSONObject().put("token", "device-token-1").put("appVersion", "$versionCode")
                    .put("timestamp", System.currentTimeMillis()).toString())
            .commit()
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        launch()
    }

    @After
    fun stop() {
        site?.close()
    }

    private fun logged(message: String) =
        ShadowLog.getLogsForTag("ForgeOneFCM").any { it.msg == message }

    /**
     * Polls for up to 10 seconds, sleeping 20 ms and idling the main looper between checks,
     * because the registration completes on another thread.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun tokenIsPostedWithCookieOnceAndStored() {
        val site = SiteServer().also { site = it }
        CookieManager.getInstance().setCookie("https://gardato.in", "PHPSESSID=abc123")
        // Sleeping and then idling gives any started request time to reach the server before the
        // test asserts that none arrived.
        finishPage("https://example.com/")
        Thread.sleep(300)
        idle()
        assertEquals("another host's page registers nothing", 0, site.registrations.size)

        finishPage("https://gardato.in/account")
        awaitUntil { preferences.getString("registered_fcm_token", null) != null }
        assertEquals(listOf("PHPSESSID=abc123" to "device-token-1"), site.registrations)
        assertEquals("device-token-1", preferences.getString("registered_fcm_token", null))

        finishPage("https://gardato.in/shop")
        Thread.sleep(300)
        idle()
        assertEquals(1, site.registrations.size)
    }

    @Test
    fun noCookieSendsNothing() {
        val site = SiteServer().also { site = it }
        finishPage("https://gardato.in/")
        awaitUntil { logged("GardaTo session cookie not available yet") }
        assertEquals(0, site.registrations.size)
        assertNull(preferences.getString("registered_fcm_token", null))
    }

    @Test
    fun unreachableSiteStoresNothingAndALaterPageSends() {
        // Closing a new server at once still routes the site's host to its port, so the request
        // fails to connect and nothing is stored.
        SiteServer().close()
        CookieManager.getInstance().setCookie("https://gardato.in", "PHPSESSID=abc123")
        finishPage("https://gardato.in/")
        awaitUntil { logged("FCM token registration error") }
        assertNull(preferences.getString("registered_fcm_token", null))

        val site = SiteServer().also { site = it }
        // Each poll finishes the page again, since the test expects the token to be sent only on a
        // later page finish.
        awaitUntil {
            finishPage("https://gardato.in/")
            site.registrations.isNotEmpty()
        }
        assertEquals("device-token-1", site.registrations.single().second)
    }
}
