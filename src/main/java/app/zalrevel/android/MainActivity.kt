/*
 * Runs a full-screen web app in a WebView next to ExoPlayer and VLC video surfaces, and wires
 * Device, Player, MultiviewManager, WebEngine, NetworkTimer and the billing managers around that
 * one WebView. onCreate handles any deep link first, then init() builds the views and helpers in
 * dependency order and opens playerBridgeGate last. Content IDs that arrive before init() are held
 * in pendingContentId and replayed at the end of init(). Later lifecycle callbacks stop and
 * restart the network timer and wake lock, and may reload the web app on resume. onDestroy closes
 * the gate and tears down the bridge, the players and the WebView.
 */
package app.zalrevel.android

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.PowerManager
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

import app.zalrevel.android.Billing.AmazonBillingManager
import app.zalrevel.android.Billing.BillingManager
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewManager
import app.zalrevel.android.Engine.NetworkTimer
import app.zalrevel.android.Engine.Player
import app.zalrevel.android.Engine.PlayerBridgeGate
import app.zalrevel.android.Engine.WebEngine

import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {
    lateinit var exoPlayerView: PlayerView
    lateinit var vlcVideoLayout: VLCVideoLayout
    private var vlcParent: FrameLayout? = null
    lateinit var multiviewManager: MultiviewManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var myWebView: WebView? = null
    private var device: Device? = null
    private var player: Player? = null
    private var webEngine: WebEngine? = null
    private var timer: NetworkTimer? = null
    var billingManager: BillingManager? = null
    var amazonBillingManager: AmazonBillingManager? = null
    private val defaultHost: String by lazy { getString(R.string.default_host) }
    /**
     * True for just one package name; onResume reads it to skip reloading the web app when
     * returning from an Amazon purchase.
     */
    private val skipsReloadAfterPurchase: Boolean by lazy { packageName == "com.example.partnerapp" }

    /** Opened once init() has set up the web view and player; closed in onDestroy. */
    val playerBridgeGate = PlayerBridgeGate()

    /**
     * Holds the latest deep-link ID received before init() has created the WebView, device and
     * player; init() replays it and clears it.
     */
    private var pendingContentId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // permitAll turns off StrictMode thread checks, so disk or network work on the main thread
        // is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        super.onCreate(savedInstanceState)

        // Request backup in background
        BackupManager.dataChanged(applicationContext.packageName)

        // Runs before setContentView and init(), so on a cold start the collaborators are still
        // null and loadContent only stores the ID as pending.
        handleIncomingIntent(intent)
        setContentView(R.layout.activity_main)
        init()
    }

    private fun handleIncomingIntent(intent: Intent) {
        Log.i("TAG", "handleIncomingIntent: ${intent.data}")
        intent.data?.let { uri ->
            Log.d("TAG", "Received Intent URI: $uri")
            if ("myapp" == uri.scheme && "content" == uri.host) {
                val contentId = uri.lastPathSegment ?: ""
                loadContent(contentId)
            } else {
                Log.e("TAG", "Unsupported URI: $uri")
            }
        }
    }

    private fun loadContent(contentId: String) {
        Log.d("TAG", "Loading content with ID: $contentId")
        // A null here means init() has not run yet; the ID overwrites any earlier pending one, so
        // only the newest is replayed.
        if (myWebView == null || device == null || player == null) {
            pendingContentId = contentId
            return
        }
        if (myWebView != null && device != null && player != null) {
            // Builds a new WebEngine around the same WebView, device and player for each load,
            // instead of reusing the webEngine field.
            WebEngine(myWebView!!, this, device!!, player!!).loadContent(contentId)
        }
    }

    /**
     * Read from preferences on every access, so a changed value takes effect at the next onStop;
     * false when the key is absent.
     */
    private val strictBackgroundExitEnabled: Boolean
        get() = getSharedPreferences(PREFS_LIFECYCLE, MODE_PRIVATE)
            .getBoolean(KEY_STRICT_BG_EXIT, false)

    private fun init() {
        device = Device(this)
        device?.setFullScreen()
        device?.initKeyboardListener()

        // Initialize WebView
        val webViewContainer = findViewById<FrameLayout>(R.id.webview_container)
        myWebView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            visibility = View.VISIBLE
        }
        webViewContainer.addView(myWebView)

        // Initialize Exo Player view
        exoPlayerView = findViewById(R.id.idExoPlayerVIew)

        // Initialize VLC view
        vlcVideoLayout = findViewById(R.id.vlc_player_view)
        vlcParent = findViewById(R.id.vlc_parent)

        // Initialize player manager
        player = Player(this, exoPlayerView, vlcVideoLayout, vlcParent!!)

        // Initialize multiview manager
        val multiviewOverlay = findViewById<FrameLayout>(R.id.multiview_overlay)
        multiviewManager = MultiviewManager(this, multiviewOverlay, player!!)

        if (myWebView != null && device != null && player != null) {
            webEngine = WebEngine(myWebView!!, this, device!!, player!!)
        }
        // The !! throws if webEngine was not built above, which happens only if one of the three
        // collaborators is null.
        multiviewManager.bindEngine(webEngine!!)

        // DevTools inspection only in debuggable builds
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // Acquire Wake Lock to keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        acquireWakeLock(this)

        // Load the initial app URL
        webEngine?.initApp(defaultHost)

        // Start Network Check Timer
        webEngine?.let {
            timer = NetworkTimer(this, it)
            timer?.startNetworkCheckTimer()
        }

        webEngine?.let {
            // Google Play Billing may be unavailable on this device; the failure is logged
            // and Amazon billing is still set up.
            runCatching { billingManager = BillingManager(this, it) }
                .onFailure { e ->
                    Log.e("MainActivity", "Google Play Billing unavailable on this device", e)
                    it.log("Google Play Billing unavailable: ${e.message}")
                }
            amazonBillingManager = AmazonBillingManager(this, it)
        }

        // Replayed only now, when all three collaborators exist, so loadContent passes its null
        // check and does not store the ID again.
        pendingContentId?.let {
            loadContent(it)
            pendingContentId = null
        }

        // Opened last, so anything waiting on the gate sees a fully built WebView and player.
        playerBridgeGate.open()
    }

    fun acquireWakeLock(context: Context) {
        val pm = context.getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK,
            "MyApp::MyWakeLockTag"
        )
        // The timeout is 24*60*60*1000 = 86,400,000 ms, so the lock lapses after one day if it is
        // never released.
        wakeLock?.acquire(24 * 60 * 60 * 1000L)
    }

    fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // consumeReturnFromPurchase sits left of the &&, so it runs on every resume whatever the
        // package.
        val returningFromPurchase =
            amazonBillingManager?.consumeReturnFromPurchase() == true && skipsReloadAfterPurchase
        // reload is a companion flag shared by all instances and starts true, so by default the
        // web app reloads from defaultHost on every resume.
        if (reload && !returningFromPurchase) {
            webEngine?.initApp(defaultHost)
        }
        amazonBillingManager?.onResume()
        webEngine?.let {
            // A new timer is built on each resume, and onPause stops it.
            timer = NetworkTimer(this, it)
            timer?.startNetworkCheckTimer()
        }
    }

    override fun onPause() {
        amazonBillingManager?.onActivityPaused()
        // The lateinit check avoids an exception if init() never assigned multiviewManager;
        // multiview sessions are destroyed on every pause, not only on destroy.
        if (::multiviewManager.isInitialized) {
            multiviewManager.destroyAll()
        }
        player?.pause()
        timer?.stopNetworkCheckTimer()
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        acquireWakeLock(this)
    }

    override fun onStop() {
        super.onStop()
        // The screen need not stay on while the app is in the background; onRestart takes it again.
        releaseWakeLock()
        // Exits only when the preference is on and the stop is not caused by a configuration
        // change or picture-in-picture; finishAndRemoveTask also drops the task from recents.
        if (strictBackgroundExitEnabled &&
            !isChangingConfigurations &&
            !isInPictureInPictureMode
        ) {
            finishAndRemoveTask()
        }
    }

    override fun onBackPressed() {
        // super is not called, so the back key never finishes the activity by itself; the web
        // engine decides what happens.
        webEngine?.backPressed()
    }

    override fun onDestroy() {
        // Closed before the JavaScript interfaces are removed and the WebView is destroyed, so
        // callers stop going through the gate before teardown.
        playerBridgeGate.close()
        myWebView?.removeJavascriptInterface(WebEngine.BRIDGE_NAME)
        myWebView?.removeJavascriptInterface("AndroidIAP")
        if (::multiviewManager.isInitialized) {
            multiviewManager.destroyAll()
        }
        player?.destroy()
        timer?.stopNetworkCheckTimer()

        // Tear down WebView
        myWebView?.apply {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
        // A restarted MainActivity may already own the shared web view: only this one's is cleared.
        if (WebEngine.webView === myWebView) WebEngine.webView = null
        myWebView = null

        billingManager?.release()
        amazonBillingManager = null

        releaseWakeLock()
        super.onDestroy()
    }

    companion object {
        var reload: Boolean = true
        private const val PREFS_LIFECYCLE = "INO_WEB_ENGINE"
        private const val KEY_STRICT_BG_EXIT = "strict_background_exit"
    }
}
