/*
 * Wraps the gardato.in site in a single WebView. It opens the last remembered page or the home
 * URL, keeps in-site links inside the WebView, and sends other hosts and non-web schemes to
 * outside apps. It switches to an offline screen whenever the default network lacks validated
 * internet. Each finished page may be stored in preferences, gets a status-bar inset style
 * injected, and, on gardato hosts, can trigger a one-time push-token post. Camera and location
 * prompts from the page, and file choosers, wait in fields until the matching activity-result
 * launcher answers; they are then completed and cleared.
 */
package `in`.gardato.forgeone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Single activity holding all state in its fields and the WebView. Every view field must be
 * assigned in onCreate before the network callback or the lifecycle overrides touch it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Lazily opened private store with two keys used below: last_url, the page to resume, and
     * registered_fcm_token, the token the server last accepted.
     */
    private val preferences by lazy {
        getSharedPreferences("forge_one_preferences", MODE_PRIVATE)
    }

    private lateinit var webView: WebView
    private lateinit var webViewContainer: View
    private lateinit var offlineLayout: LinearLayout
    private lateinit var retryButton: Button
    private lateinit var pullToRefreshLayout: ForgePullToRefreshLayout
    private lateinit var refreshIndicator: ForgeRefreshIndicatorView

    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Held between onShowFileChooser and the picker result. WebView expects exactly one
     * onReceiveValue per chooser, so each chooser is answered (with null on cancel) and then
     * cleared.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback wait here while the location permission dialog is open;
     * permissionLauncher completes and clears both.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * Camera request from the page that is waiting on the system dialog. Non-null means a dialog
     * is already open, so newer camera requests are denied.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Epoch millis of the last root-level back press. A value of 0 means nothing is armed, so the
     * next press only arms the exit.
     */
    private var backPressedTime: Long = 0L
    /**
     * Window in milliseconds (two seconds) within which a second back press finishes the activity.
     */
    private val backPressInterval = 2000L
    /**
     * Top status-bar inset in raw pixels. The WebView inset listener sets it, and
     * injectStatusBarSafeArea converts it to CSS pixels.
     */
    private var statusBarInsetPx: Int = 0

    /**
     * Set before the token-posting thread starts and cleared on the UI thread when that thread
     * ends. It is volatile so each thread reads the latest value, and it stops page loads from
     * starting a second post while one is running.
     */
    @Volatile
    private var fcmRegistrationInProgress = false

    private val allowedHosts = setOf(
        "gardato.in",
        "www.gardato.in",

        "google.com",
        "www.google.com",
        "google.co.in",
        "www.google.co.in",
        "accounts.google.com",
        "accounts.google.co.in",
        "gstatic.com",
        "www.gstatic.com",
        "googleusercontent.com",
        "www.googleusercontent.com",

        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",

        "whatsapp.com",
        "www.whatsapp.com",
        "web.whatsapp.com",

        "docs.google.com",
        "drive.google.com",
        "sheets.google.com"
    )

    /**
     * One launcher serves location, camera and notification requests. Its result map holds only
     * the permissions that were asked for, so a key outside the request reads as not granted. Both
     * pending slots are checked and cleared on every result.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->

            val locationGranted =
                permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true

            // Answers the page's geolocation prompt. The false third argument means WebView does
            // not retain the grant for later prompts.
            pendingGeolocationOrigin?.let {
                pendingGeolocationCallback?.invoke(
                    it,
                    locationGranted,
                    false
                )
            }

            // Cleared even when nothing was pending, so a callback is never answered twice.
            pendingGeolocationOrigin = null
            pendingGeolocationCallback = null

            val cameraGranted =
                permissions[Manifest.permission.CAMERA] == true

            // Grants only video capture, the one resource onPermissionRequest parks here; that
            // method already denied any other resource.
            pendingPermissionRequest?.let { request ->
                if (cameraGranted) {
                    request.grant(
                        arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    )
                } else {
                    request.deny()
                }
            }

            // Cleared so that the next camera request can open a dialog again.
            pendingPermissionRequest = null
        }

    /**
     * Receives the document picker result and passes the chosen URIs to the waiting WebView
     * chooser.
     */
    private val filePickerLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                // Multi-select returns its items in clipData, which is preferred; a single pick
                // arrives as data. If both are absent, results is null, and WebView treats that as
                // a cancelled choice.
                val results =
                    data?.clipData?.let { clipData ->
                        Array(clipData.itemCount) { index ->
                            clipData.getItemAt(index).uri
                        }
                    } ?: data?.data?.let { arrayOf(it) }

                fileChooserCallback?.onReceiveValue(results)
            } else {
                // A cancel or failure still answers the callback, because WebView offers no new
                // chooser until the pending one gets a value.
                fileChooserCallback?.onReceiveValue(null)
            }
            // Cleared so that onShowFileChooser does not cancel a callback that was already
            // answered.
            fileChooserCallback = null
        }

    /**
     * Watches the default network (see registerNetworkCallback). Capability changes toggle the
     * offline screen. A lost network shows it only after a recheck, since another network may
     * already be active.
     */
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(
                    network,
                    networkCapabilities
                )

                // Internet capability alone is not enough; the network must also be validated, as
                // in isInternetAvailable. For example, captive-portal Wi-Fi has INTERNET but not
                // VALIDATED, so the offline screen is shown.
                val hasInternet =
                    networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) && networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                    )

                // Callbacks arrive off the main thread, so the view changes are posted to it.
                runOnUiThread {
                    if (hasInternet) {
                        // Only a recovery from the offline screen triggers a reload; a capability
                        // change while already online leaves the current page alone.
                        if (offlineLayout.visibility == View.VISIBLE) {
                            hideOfflineScreen()
                            // Loads the remembered page rather than reloading, because the WebView
                            // was hidden while offline.
                            loadLastPage()
                        }
                    } else {
                        if (offlineLayout.visibility != View.VISIBLE) {
                            showOfflineScreen()
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Rechecks the active network, since losing one network does not mean none is
                    // left.
                    if (!isInternetAvailable()) {
                        showOfflineScreen()
                    }
                }
            }
        }

    /**
     * Sets up the views, insets, WebView and listeners, then decides what to load. A restored back
     * stack is kept when its current URL passes isSafeUrlToRemember; otherwise the remembered page
     * loads, or the offline screen shows when there is no validated network. The notification link
     * is handled last, so it replaces whatever was loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars; the inset listeners below add padding back
        // where it is needed.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        webViewContainer = findViewById(R.id.webViewContainer)
        pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout)
        refreshIndicator = findViewById(R.id.refreshIndicator)
        offlineLayout = findViewById(R.id.offlineLayout)
        retryButton = findViewById(R.id.retryButton)

        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        pullToRefreshLayout.setTarget(webView)

        pullToRefreshLayout.setIndicator(refreshIndicator)

        // Reports whether the WebView can scroll further up. canScrollVertically(-1) is true
        // unless the WebView is at its top.
        pullToRefreshLayout.setCanChildScrollUpCallback {
            webView.canScrollVertically(-1)
        }

        // Without a network, a refresh is cancelled at once instead of reloading into an error
        // page. An online reload is later finished by onPageFinished or cancelled by
        // onReceivedError.
        pullToRefreshLayout.setOnRefreshListener {
            if (isInternetAvailable()) {
                webView.reload()
            } else {
                pullToRefreshLayout.cancelRefreshing()

                Toast
                    .makeText(
                        this,
                        "No internet connection",
                        Toast.LENGTH_SHORT
                    )
                    .show()
            }
        }

        // Returns the insets unchanged and applies no padding to the container, leaving padding to
        // the child listeners.
        ViewCompat.setOnApplyWindowInsetsListener(webViewContainer) { _, windowInsets ->
            windowInsets
        }

        // The top inset is not applied as native padding. It is stored and pushed into the page as
        // CSS, so content can extend under the status bar. The bottom system-bar inset becomes
        // native bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, windowInsets ->

            val statusBarInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars()
            )

            val systemBarsInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )

            statusBarInsetPx = statusBarInsets.top

            view.setPadding(
                0,
                0,
                0,
                systemBarsInsets.bottom
            )

            // Reapplies the page style whenever the inset changes, for example on rotation.
            injectStatusBarSafeArea()

            windowInsets
        }

        // Requests an inset pass now, so the listeners run without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(webViewContainer)
        ViewCompat.requestApplyInsets(webView)

        // The offline screen gets system-bar padding plus 20 dp at top and bottom. At density 2.0
        // with a 48 px status bar, the top padding is 48 + 40 = 88 px. Left and right padding keep
        // their layout values.
        ViewCompat.setOnApplyWindowInsetsListener(offlineLayout) { view, windowInsets ->

            val insets =
                windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )

            view.setPadding(
                view.paddingLeft,
                insets.top + (20 * resources.displayMetrics.density).toInt(),
                view.paddingRight,
                insets.bottom + (20 * resources.displayMetrics.density).toInt()
            )

            windowInsets
        }

        ViewCompat.requestApplyInsets(offlineLayout)

        // Must run before any load below, so the settings and clients apply to the first page.
        setupWebView()

        // Retry follows the same recovery path as the network callback but can be pressed before
        // that callback fires.
        retryButton.setOnClickListener {
            if (isInternetAvailable()) {
                hideOfflineScreen()
                loadLastPage()
            } else {
                Toast.makeText(
                    this,
                    "No internet connection",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        requestNotificationPermission()
        // Registered before the first load, so a network drop during that load still switches
        // screens.
        registerNetworkCallback()

        if (isInternetAvailable()) {
            // On recreation, WebView history is restored from the bundle first. A null return, or
            // a current URL that fails the check (such as an OAuth callback), falls back to the
            // remembered page.
            if (savedInstanceState != null) {
                val restoredBackStack = webView.restoreState(savedInstanceState)
                val currentUrl = webView.url

                if (restoredBackStack == null || !isSafeUrlToRemember(currentUrl)) {
                    // Stops any load that restoreState began before the remembered page is loaded.
                    webView.stopLoading()
                    loadLastPage()
                }
            } else {
                loadLastPage()
            }
        } else {
            // Nothing loads while offline; the network callback or Retry loads the remembered page
            // later.
            showOfflineScreen()
        }

        setupBackButton()

        // Handles a link carried by the launching intent, for example from a notification tap.
        handleNotificationIntent(intent)
    }

    /**
     * Delivered when the activity is already running. setIntent makes later getIntent calls return
     * this intent instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Reads the notification_link extra. A link on a gardato.in host loads now when online. When
     * offline it is stored as last_url, so the recovery path through loadLastPage opens it. The
     * extra is then removed so the same intent does not reopen the link.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        val targetUrl = intent?.getStringExtra("notification_link")

        if (!targetUrl.isNullOrBlank()) {
            try {
                val uri = Uri.parse(targetUrl)
                // The host is compared in lower case. endsWith(".gardato.in") accepts subdomains
                // but not a host such as xgardato.in.
                val host = uri.host?.lowercase()

                // Only gardato.in links from a notification are opened. Other hosts are ignored.
                if (
                    host == "gardato.in" ||
                    host?.endsWith(".gardato.in") == true
                ) {
                    if (isInternetAvailable()) {
                        webView.loadUrl(targetUrl)
                    } else {
                        // saveLastUrl applies isSafeUrlToRemember, so a callback-style link is
                        // dropped here.
                        saveLastUrl(targetUrl)
                    }
                }
            } catch (e: Exception) {
                // Ignore invalid notification links
            }

            // Removed even when the host was rejected or parsing threw.
            intent?.removeExtra("notification_link")
        }
    }

    /**
     * Converts the stored pixel inset to CSS pixels and runs a script in the page. The script adds
     * viewport-fit=cover to the viewport meta, creating the tag if needed, and sets the
     * --forge-status-bar-inset variable. It writes one style element, looked up by id, so repeat
     * calls replace its rules instead of adding more. Example: 72 px at density 3.0 gives 24, so
     * body and #sidebar get padding-top 24px. A zero density yields 0.
     */
    private fun injectStatusBarSafeArea() {
        // Returns early when called before onCreate assigns the WebView.
        if (!::webView.isInitialized) return

        val density = resources.displayMetrics.density

        val statusBarInsetDp =
            if (density > 0f) statusBarInsetPx / density else 0f

        // The try/catch inside the script keeps errors on an unusual page within the page, and
        // evaluateJavascript is given no result callback.
        val javascript =
            """
            (function() {
                try {
                    var px = $statusBarInsetDp;

                    var viewportMeta =
                        document.querySelector('meta[name="viewport"]');

                    if (!viewportMeta) {
                        viewportMeta = document.createElement('meta');
                        viewportMeta.name = 'viewport';
                        document.head.appendChild(viewportMeta);
                    }

                    if (
                        viewportMeta.content.indexOf('viewport-fit=cover') === -1
                    ) {
                        viewportMeta.content =
                            (viewportMeta.content ? viewportMeta.content + ', ' : '') +
                            'viewport-fit=cover';
                    }

                    document.documentElement.style.setProperty(
                        '--forge-status-bar-inset',
                        px + 'px'
                    );

                    var styleId =
                        'forgeOneStatusBarInset';

                    var style =
                        document.getElementById(styleId);

                    if (!style) {
                        style = document.createElement('style');
                        style.id = styleId;
                        document.head.appendChild(style);
                    }

                    var DRAWER_SELECTORS = [
                        '#sidebar'
                    ].join(', ');

                    style.innerHTML =
                        'body{padding-top:' +
                        px +
                        'px !important;}' +
                        DRAWER_SELECTORS +
                        '{padding-top: var(--forge-status-bar-inset) !important;' +
                        'box-sizing: border-box !important;}';

                } catch (e) {}
            })();
            """.trimIndent()

        webView.evaluateJavascript(
            javascript,
            null
        )
    }

    /**
     * Configures WebView settings and installs both clients. The WebViewClient decides navigation
     * and reacts when a page finishes or fails; the WebChromeClient connects file choosers and
     * camera or location prompts to the activity-result launchers.
     */
    private fun setupWebView() {
        webView.settings.apply {
            // JavaScript is needed for the inset script, and DOM storage lets the site keep local
            // state.
            javaScriptEnabled = true
            domStorageEnabled = true

            useWideViewPort = true

            loadWithOverviewMode = true

            // With multiple windows off, a link that asks for a new window loads in this same
            // WebView.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)

            // All zoom is off, including pinch and the on-screen controls.
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            cacheMode = WebSettings.LOAD_DEFAULT

            // Removes the "; wv" token from the default user agent, so the string sent to servers
            // lacks that WebView marker.
            userAgentString =
                userAgentString.replace("; wv", "")
        }

        // Cookies are accepted, including third-party ones for this WebView. saveNativeFcmToken
        // later reads the site's cookie from this same store.
        CookieManager.getInstance().setAcceptCookie(true)

        CookieManager.getInstance().setAcceptThirdPartyCookies(
            webView,
            true
        )

        webView.webViewClient =
            object : WebViewClient() {

                // Delegates to handleUrl: false lets the WebView load the URL, and true means it
                // was handled elsewhere or blocked.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return handleUrl(request.url)
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(
                        view,
                        url,
                        favicon
                    )
                }

                // Runs for every finished page, in this order: end the refresh spinner, remember
                // the URL if eligible, hide the offline screen because a load got through, try
                // token registration on gardato hosts, then reapply the inset style, which a new
                // document does not carry over.
                override fun onPageFinished(
                    view: WebView,
                    url: String
                ) {
                    super.onPageFinished(
                        view,
                        url
                    )

                    pullToRefreshLayout.finishRefreshing()

                    if (isSafeUrlToRemember(url)) {
                        saveLastUrl(url)
                    }

                    if (offlineLayout.visibility == View.VISIBLE) {
                        hideOfflineScreen()
                    }

                    if (isGardaToUrl(url)) {
                        registerNativeFcmToken()
                    }

                    injectStatusBarSafeArea()
                }

                // Only main-frame errors count here. A failing subresource such as an image
                // neither stops the refresh nor shows the offline screen. When a network is
                // present, the WebView's own error page stays visible.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    if (request.isForMainFrame) {
                        pullToRefreshLayout.cancelRefreshing()
                    }

                    if (
                        request.isForMainFrame &&
                        !isInternetAvailable()
                    ) {
                        showOfflineScreen()
                    }

                    super.onReceivedError(
                        view,
                        request,
                        error
                    )
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {

                // Any chooser still waiting is answered with null first, because WebView needs
                // every callback completed. The params' intent is used when available; the
                // fallback asks for any openable document with multi-select. If launching throws,
                // returning false tells WebView the chooser was not shown, and the stored callback
                // is dropped.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = filePathCallback

                    return try {
                        val intent =
                            fileChooserParams?.createIntent() ?:

                            Intent(
                                Intent.ACTION_OPEN_DOCUMENT
                            ).apply {
                                type = "*/*"
                                addCategory(
                                    Intent.CATEGORY_OPENABLE
                                )
                                putExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    true
                                )
                            }

                        filePickerLauncher.launch(
                            intent
                        )
                        true
                    } catch (e: Exception) {
                        fileChooserCallback = null
                        false
                    }
                }

                // Only video capture is considered; a request for any other resource, including
                // audio, is denied in full. Runs on the UI thread because the launcher and the
                // pending field are used there.
                override fun onPermissionRequest(
                    request: PermissionRequest
                ) {
                    runOnUiThread {
                        val videoCaptureRequested =
                            request.resources.contains(
                                PermissionRequest.RESOURCE_VIDEO_CAPTURE
                            )

                        if (videoCaptureRequested) {
                            val hasCameraPermission =
                                ContextCompat.checkSelfPermission(
                                    this@MainActivity,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED

                            if (hasCameraPermission) {
                                // The camera permission is already held at the OS level, so the
                                // request is granted without a dialog.
                                request.grant(
                                    arrayOf(
                                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                    )
                                )
                            } else if (pendingPermissionRequest != null) {
                                // The camera dialog is already open for an earlier request, which
                                // keeps the user's answer; the system refuses a second dialog.
                                request.deny()
                            } else {
                                // Waits here until permissionLauncher's result grants or denies
                                // it.
                                pendingPermissionRequest =
                                    request

                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.CAMERA
                                    )
                                )
                            }
                        } else {
                            request.deny()
                        }
                    }
                }

                // Null arguments are ignored. If either location permission is already held, the
                // origin is allowed at once. Otherwise the origin and callback are parked, and
                // both fine and coarse location are requested; either grant counts.
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    if (origin == null || callback == null) return

                    val fineLocation =
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED

                    val coarseLocation =
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED

                    if (fineLocation || coarseLocation) {
                        callback.invoke(
                            origin,
                            true,
                            false
                        )
                    } else {
                        pendingGeolocationOrigin =
                            origin

                        pendingGeolocationCallback =
                            callback

                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                }
            }
    }

    /**
     * True only for gardato.in and its subdomains. A URL that is malformed or has no host returns
     * false.
     */
    private fun isGardaToUrl(url: String): Boolean {
        return try {
            val host = Uri.parse(url).host?.lowercase()

            host == "gardato.in" ||
                host?.endsWith(".gardato.in") == true
        } catch (e: Exception) {
            false
        }
    }

    private fun isSafeUrlToRemember(
        url: String?
    ): Boolean {
        if (url.isNullOrBlank()) return false

        return try {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase()

            // Only gardato.in and its subdomains are ever remembered. A URL with no host fails
            // here too.
            if (
                host != "gardato.in" &&
                host?.endsWith(".gardato.in") != true
            ) {
                return false
            }

            // Query and path are lower-cased, so CODE= and /OAuth match as well.
            val query =
                uri.query?.lowercase() ?: ""

            val isOAuthOrCallback =
                query.contains("state=") ||
                    query.contains("code=") ||
                    query.contains("error=") ||
                    query.contains("oauth")

            val path =
                uri.path?.lowercase() ?: ""

            val isOAuthPath =
                path.contains("oauth") ||
                    path.contains("callback")

            !isOAuthOrCallback &&
                !isOAuthPath
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Rechecks eligibility itself, so a caller that skips the check still cannot store a rejected
     * URL.
     */
    private fun saveLastUrl(url: String) {
        if (!isSafeUrlToRemember(url)) return

        preferences.edit {
            putString(
                "last_url",
                url
            )
        }
    }

    /**
     * Opens the remembered page when it still passes the check. Otherwise it removes the key and
     * opens the home URL, so a bad entry does not linger.
     */
    private fun loadLastPage() {
        val savedUrl =
            preferences.getString(
                "last_url",
                null
            )

        if (
            !savedUrl.isNullOrBlank() &&
            isSafeUrlToRemember(
                savedUrl
            )
        ) {
            webView.loadUrl(
                savedUrl
            )
        } else {
            preferences.edit {
                remove(
                    "last_url"
                )
            }

            webView.loadUrl(
                "https://gardato.in"
            )
        }
    }

    /**
     * This runs on every gardato page finish. The in-progress flag and the stored token keep it
     * from posting repeatedly.
     */
    private fun registerNativeFcmToken() {
        // Skips the work when offline or while a post is running. Firebase returns the token
        // asynchronously; on failure or an empty token this only logs, and the next gardato page
        // load tries again.
        if (
            !isInternetAvailable() ||
            fcmRegistrationInProgress
        ) {
            return
        }

        // Without an executor the listener runs on the main thread, so saveNativeFcmToken's checks
        // and its flag write happen there.
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(
                        "ForgeOneFCM",
                        "Unable to get FCM token",
                        task.exception
                    )
                    return@addOnCompleteListener
                }

                val token =
                    task.result

                if (token.isNullOrBlank()) {
                    Log.w(
                        "ForgeOneFCM",
                        "FCM token is empty"
                    )
                    return@addOnCompleteListener
                }

                saveNativeFcmToken(
                    token
                )
            }
    }

    /**
     * Posts the token to the site's save_token endpoint at most once per token. It returns early
     * while a post is running, when the token equals the stored one, or when there is no cookie.
     * Otherwise it sets the in-progress flag and posts from a plain background thread.
     */
    private fun saveNativeFcmToken(
        token: String
    ) {
        if (
            fcmRegistrationInProgress
        ) {
            return
        }

        val alreadyRegisteredToken =
            preferences.getString(
                "registered_fcm_token",
                null
            )

        if (
            alreadyRegisteredToken == token
        ) {
            return
        }

        // The token is posted with the WebView's cookies for the site. With none set yet, nothing
        // is sent, and a later gardato page load tries again.
        val cookie =
            CookieManager.getInstance()
                .getCookie(
                    "https://gardato.in"
                )

        if (cookie.isNullOrBlank()) {
            Log.d(
                "ForgeOneFCM",
                "GardaTo session cookie not available yet"
            )

            return
        }

        // Set on the calling thread before the thread starts, so a second page finish in the
        // meantime sees it.
        fcmRegistrationInProgress =
            true

        // Network I/O runs off the main thread. The finally block clears the flag on the UI thread
        // whatever the outcome.
        Thread {
            var connection:
                HttpURLConnection? = null

            try {
                connection =
                    URL(
                        "https://gardato.in/save_token.php"
                    ).openConnection()
                        as HttpURLConnection

                connection.apply {
                    requestMethod =
                        "POST"

                    // Connect and read each time out after 15 seconds, and a timeout lands in the
                    // outer catch.
                    connectTimeout =
                        15000

                    readTimeout =
                        15000

                    doOutput =
                        true

                    useCaches =
                        false

                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                    )

                    setRequestProperty(
                        "Accept",
                        "application/json"
                    )

                    // Attaches the WebView's cookie string for the site, which was read before the
                    // thread started.
                    setRequestProperty(
                        "Cookie",
                        cookie
                    )
                }

                // The body is {"token": <token>}, encoded as UTF-8.
                val payload =
                    JSONObject().apply {
                        put(
                            "token",
                            token
                        )
                    }

                connection.outputStream.use {
                    outputStream ->
                    outputStream.write(
                        payload
                            .toString()
                            .toByteArray(
                                Charsets.UTF_8
                            )
                    )

                    outputStream.flush()
                }

                // Reading responseCode completes the request. A non-2xx code arrives here rather
                // than as an exception, so its body comes from errorStream.
                val statusCode =
                    connection.responseCode

                // A failure while reading the response body leaves it empty
                val responseText =
                    try {
                        if (
                            statusCode in
                            200..299
                        ) {
                            connection.inputStream
                                ?.bufferedReader(
                                    Charsets.UTF_8
                                )
                                ?.use {
                                    it.readText()
                                }
                        } else {
                            connection.errorStream
                                ?.bufferedReader(
                                    Charsets.UTF_8
                                )
                                ?.use {
                                    it.readText()
                                }
                        } ?: ""
                    } catch (exception: Exception) {
                        ""
                    }

                if (
                    statusCode in
                    200..299
                ) {
                    Log.d(
                        "ForgeOneFCM",
                        "FCM token registration response: $responseText"
                    )

                    // The token is stored only on a 2xx response, so any failure is retried on the
                    // next gardato page load.
                    preferences.edit {
                        putString(
                            "registered_fcm_token",
                            token
                        )
                    }
                } else {
                    Log.w(
                        "ForgeOneFCM",
                        "FCM token registration failed. HTTP $statusCode: $responseText"
                    )
                }

            } catch (exception: Exception) {
                Log.e(
                    "ForgeOneFCM",
                    "FCM token registration error",
                    exception
                )
            } finally {
                connection
                    ?.disconnect()

                // Posted to the UI thread, so clearing the flag is ordered with the main-thread
                // checks that read it.
                runOnUiThread {
                    fcmRegistrationInProgress =
                        false
                }
            }
        }.start()
    }

    /**
     * Navigation policy for the WebView. Non-http(s) schemes such as tel: or mailto: go to the
     * system and are always consumed, whether or not an app takes them. An http(s) URL with no
     * host is consumed and not loaded. Allowed hosts load in place (false); any other host is
     * consumed and offered in the external-site dialog.
     */
    private fun handleUrl(
        uri: Uri
    ): Boolean {
        val scheme =
            uri.scheme?.lowercase()

        if (
            scheme != "http" &&
            scheme != "https"
        ) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        uri
                    )
                )
            } catch (
                exception:
                ActivityNotFoundException
            ) {
            }

            return true
        }

        val host =
            uri.host?.lowercase()
                ?: return true

        if (
            isAllowedHost(
                host
            )
        ) {
            return false
        }

        showExternalWebsiteDialog(
            uri
        )

        return true
    }

    /**
     * Matches an exact entry or any subdomain of one. Example: mail.google.com matches through
     * .google.com, while notgoogle.com matches nothing because the dot is part of the suffix.
     */
    private fun isAllowedHost(
        host: String
    ): Boolean {
        return allowedHosts.any { allowedHost ->
            host == allowedHost ||

                host.endsWith(
                    ".$allowedHost"
                )
        }
    }

    /**
     * Builds a small custom view (title, text and a host line) for an AlertDialog. OPEN hands the
     * URI to another app, and CANCEL only dismisses, leaving the WebView on its current page.
     */
    private fun showExternalWebsiteDialog(
        uri: Uri
    ) {
        // Falls back to the full URI text when there is no host.
        val host =
            uri.host
                ?: uri.toString()

        // Paddings are given in dp and converted to pixels. At density 3.0, 24 dp is 72 px, 8 dp
        // is 24 px and 12 dp is 36 px.
        val horizontalPadding =
            (
                24 *
                    resources
                        .displayMetrics
                        .density
            ).toInt()

        val topPadding =
            (
                8 *
                    resources
                        .displayMetrics
                        .density
            ).toInt()

        val verticalPadding =
            (
                12 *
                    resources
                        .displayMetrics
                        .density
            ).toInt()

        val content =
            LinearLayout(
                this
            ).apply {
                orientation =
                    LinearLayout.VERTICAL

                setPadding(
                    horizontalPadding,
                    topPadding,
                    horizontalPadding,
                    0
                )
            }

        val title =
            TextView(
                this
            ).apply {
                text =
                    "External Website"

                textSize =
                    20f

                setTextColor(
                    Color.rgb(
                        35,
                        35,
                        35
                    )
                )

                setTypeface(
                    typeface,
                    Typeface.BOLD
                )
            }

        val description =
            TextView(
                this
            ).apply {
                text =
                    "This website will open outside Forge One."

                textSize =
                    15f

                setTextColor(
                    Color.rgb(
                        90,
                        90,
                        90
                    )
                )

                setPadding(
                    0,
                    verticalPadding,
                    0,
                    verticalPadding
                )
            }

        val websiteHost =
            TextView(
                this
            ).apply {
                text =
                    "🌐  $host"

                textSize =
                    14f

                setTextColor(
                    Color.rgb(
                        70,
                        70,
                        70
                    )
                )

                setBackgroundColor(
                    Color.rgb(
                        245,
                        245,
                        245
                    )
                )

                setPadding(
                    (14 *
                        resources
                            .displayMetrics
                            .density
                        ).toInt(),
                    verticalPadding,
                    (14 *
                        resources
                            .displayMetrics
                            .density
                        ).toInt(),
                    verticalPadding
                )
            }

        content.addView(title)
        content.addView(description)
        content.addView(websiteHost)

        val dialog =
            AlertDialog.Builder(
                this
            )
                .setView(
                    content
                )
                .setNegativeButton(
                    "CANCEL",
                    null
                )
                .setPositiveButton(
                    "OPEN"
                ) { _, _ ->
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                uri
                            )
                        )
                    } catch (
                        exception:
                        ActivityNotFoundException
                    ) {
                        Toast.makeText(
                            this,
                            "No browser app found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .create()

        // Button colours are set in the show listener, once the buttons exist.
        dialog.setOnShowListener {
            dialog
                .getButton(
                    AlertDialog.BUTTON_NEGATIVE
                )
                .setTextColor(
                    Color.rgb(
                        255,
                        107,
                        0
                    )
                )

            dialog
                .getButton(
                    AlertDialog.BUTTON_POSITIVE
                )
                .setTextColor(
                    Color.rgb(
                        255,
                        107,
                        0
                    )
                )
        }

        dialog.show()
    }

    /**
     * Hides the WebView and shows the offline layout, cancelling any refresh in progress. Only
     * visibility changes, so the WebView keeps its page.
     */
    private fun showOfflineScreen() {
        if (
            ::pullToRefreshLayout
                .isInitialized
        ) {
            pullToRefreshLayout.cancelRefreshing()
        }

        webView.visibility =
            View.GONE

        offlineLayout.visibility =
            View.VISIBLE
    }

    /**
     * Only swaps visibility; callers that need fresh content call loadLastPage themselves.
     */
    private fun hideOfflineScreen() {
        offlineLayout.visibility =
            View.GONE

        webView.visibility =
            View.VISIBLE
    }

    /**
     * Checks the current default network only and needs both INTERNET and VALIDATED, so a
     * connected but unverified network counts as offline. A missing network or missing
     * capabilities returns false.
     */
    private fun isInternetAvailable():
        Boolean {
        val activeNetwork =
            connectivityManager
                .activeNetwork
                ?: return false

        val capabilities =
            connectivityManager
                .getNetworkCapabilities(
                    activeNetwork
                ) ?: return false

        return capabilities.hasCapability(
            NetworkCapabilities
                .NET_CAPABILITY_INTERNET
        ) && capabilities.hasCapability(
            NetworkCapabilities
                .NET_CAPABILITY_VALIDATED
        )
    }

    /**
     * The default-network callback follows whichever network the system currently routes through;
     * onDestroy unregisters it.
     */
    private fun registerNetworkCallback() {
        try {
            connectivityManager
                .registerDefaultNetworkCallback(
                    networkCallback
                )
        } catch (
            exception: Exception
        ) {
        }
    }

    /**
     * Asks for notification permission only on Android 13 and later, where it is a runtime
     * permission. The answer goes through the shared permissionLauncher.
     */
    private fun requestNotificationPermission() {
        if (
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.TIRAMISU
        ) {
            val granted =
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                )
            }
        }
    }

    /**
     * Back walks the WebView history first. At the root, the first press arms a two-second window
     * and shows a toast, and a second press inside that window finishes the activity. Example:
     * presses at 10000 ms and 11500 ms differ by 1500 ms, which is under 2000, so the activity
     * finishes.
     */
    private fun setupBackButton() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                        // Reset so that a history step never counts as the first half of an exit.
                        backPressedTime = 0L
                    } else {
                        val currentTime =
                            System.currentTimeMillis()

                        if (
                            currentTime -
                            backPressedTime <
                            backPressInterval
                        ) {
                            finish()
                        } else {
                            backPressedTime =
                                currentTime

                            Toast
                                .makeText(
                                    this@MainActivity,
                                    "Press back again to exit",
                                    Toast.LENGTH_SHORT
                                ).show()
                        }
                    }
                }
            }
        )
    }

    /**
     * Saves WebView history into the bundle for onCreate's restoreState, and also stores the
     * current URL as a fallback.
     */
    override fun onSaveInstanceState(
        outState: Bundle
    ) {
        webView.saveState(
            outState
        )

        val currentUrl =
            webView.url

        if (
            currentUrl != null &&
            isSafeUrlToRemember(
                currentUrl
            )
        ) {
            saveLastUrl(
                currentUrl
            )
        }

        super.onSaveInstanceState(
            outState
        )
    }

    /**
     * Stores the current page as the activity leaves view, so a later cold start resumes there.
     */
    override fun onStop() {
        val currentUrl =
            webView.url

        if (
            currentUrl != null &&
            isSafeUrlToRemember(
                currentUrl
            )
        ) {
            saveLastUrl(
                currentUrl
            )
        }

        super.onStop()
    }

    /**
     * Saves the current page one last time, then unregisters the network callback before the
     * WebView is destroyed.
     */
    override fun onDestroy() {
        val currentUrl =
            webView.url

        if (
            currentUrl != null &&
            isSafeUrlToRemember(
                currentUrl
            )
        ) {
            saveLastUrl(
                currentUrl
            )
        }

        try {
            connectivityManager
                .unregisterNetworkCallback(
                    networkCallback
                )
        } catch (
            exception: Exception
        ) {
        }

        // stopLoading comes before destroy; the WebView cannot be used afterwards.
        webView.stopLoading()
        webView.destroy()

        super.onDestroy()
    }
}
