/*
 * Checks the services MainActivity gives the page: the notification permission asked at start, the
 * file chooser, camera and location requests, and the status bar inset passed into the page.
 * answerPermissions acts as the system permission dialog: it takes the activity's next
 * start-for-result intent and returns a result in the extras of androidx's permission contract.
 * PageRequest records what the app grants or denies. Each test first answers the start-up
 * notification request, so later checks see only their own dialogs.
 */
package `in`.gardato.forgeone

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PageServicesTest : AppTest() {

    private val chromeClient get() = shadowOf(webView).webChromeClient

    /** Answers the open permission dialog as the user would; returns the permissions it asked. */
    private fun answerPermissions(vararg granted: String): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.action)
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow application first makes later permission checks agree with the
        // returned result; 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(app).grantPermissions(*granted)
        val results = IntArray(names.size) { if (names[it] in granted) 0 else -1 }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    /**
     * grant() records the granted resources and deny() records an empty list, so answer stays null
     * until the app responds.
     */
    private class PageRequest(private vararg val asked: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://gardato.in")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    @Test
    fun notificationPermissionIsAskedAtStartWhenNotHeld() {
        launch()
        // Called with no granted names, the dialog is answered as denied. The second launch
        // already holds the permission and must start no dialog.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissions())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        launch()
        answerPermissions()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // Each choice opens a document picker. The callback receives one Uri from data, every item
        // from clipData, and null when the pick is cancelled.
        fun choose(result: Int, data: Intent?) {
            assertTrue(chromeClient.onShowFileChooser(webView, callback, null))
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, result, data)
        }
        val one = Uri.parse("content://media/photo/1")
        val two = Uri.parse("content://media/photo/2")
        choose(Activity.RESULT_OK, Intent().setData(one))
        choose(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("photos", one).apply { addItem(ClipData.Item(two)) }
        })
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), answers)
    }

    @Test
    fun cameraForThePage() {
        launch()
        answerPermissions()
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        // A video capture request asks for the camera permission, and refusing that permission
        // denies the page.
        val refused = PageRequest(video).also { chromeClient.onPermissionRequest(it) }
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions())
        assertEquals(emptyList<String>(), refused.answer)

        // Two page requests arrive before the dialog is answered. Only the first opens a dialog,
        // and it gets video alone because audio is left out. The second is denied without a dialog
        // of its own.
        val granted = PageRequest(video, audio).also { chromeClient.onPermissionRequest(it) }
        val askedAgain = PageRequest(video).also { chromeClient.onPermissionRequest(it) }
        answerPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(video), granted.answer)
        assertEquals(emptyList<String>(), askedAgain.answer)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // With the camera held, video is granted with no dialog, while an audio-only request is
        // denied.
        val held = PageRequest(video).also { chromeClient.onPermissionRequest(it) }
        assertEquals(listOf(video), held.answer)
        val audioOnly = PageRequest(audio).also { chromeClient.onPermissionRequest(it) }
        assertEquals(emptyList<String>(), audioOnly.answer)
    }

    @Test
    fun locationForThePage() {
        launch()
        answerPermissions()
        val answers = mutableListOf<Pair<String, Boolean>>()
        fun ask() = chromeClient.onGeolocationPermissionsShowPrompt("https://gardato.in/") { origin, allow, _ ->
            answers += origin to allow
        }
        // The first prompt asks for fine and coarse location and is refused. Coarse alone is
        // enough to allow the second prompt, and the third is allowed with no dialog.
        ask()
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            answerPermissions())
        ask()
        answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        ask()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(listOf("https://gardato.in/" to false, "https://gardato.in/" to true, "https://gardato.in/" to true), answers)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun statusBarInsetReachesThePageInCssPixels() {
        launch()
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build()
        ViewCompat.dispatchApplyWindowInsets(webView, insets)
        assertEquals(48, webView.paddingBottom)
        finishPage("https://gardato.in/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("var px = 24.0;"))
    }
}
