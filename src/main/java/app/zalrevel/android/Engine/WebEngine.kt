package app.zalrevel.android.Engine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import org.json.JSONObject

/**
 * Drives the web app in the shared [webView] and calls back into its page.
 *
 * The main instance is built by MainActivity with the web view, device and player; short-lived
 * `WebEngine(activity)` instances act on the same shared web view. What the page sets (404 page,
 * network-error page, start-up mode) is kept in the shared preferences "INO_WEB_ENGINE", so it
 * outlives every instance.
 *
 * Every callback evaluates one guarded function on the page's window named after the member, each
 * value quoted as a JavaScript literal, e.g.
 * `window.multiviewBuffering && window.multiviewBuffering(2, 40, 1200);`. Billing callbacks go to
 * `window.PAYMENTS.<member>(...)`.
 */
class WebEngine {
    private val activity: Activity
    private val device: Device?
    private val player: Player?
    private val prefs: SharedPreferences
    private var bridge: WebAppInterface? = null

    constructor(webView: WebView, activity: Activity, device: Device, player: Player) {
        this.activity = activity
        this.device = device
        this.player = player
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        Companion.webView = webView
    }

    /** Short-lived engine that acts on the shared [webView]. */
    constructor(activity: Activity) {
        this.activity = activity
        this.device = null
        this.player = null
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // region Page control

    /**
     * Sets the web view up for the page, registers the "Android" bridge and loads [host].
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initApp(host: String) {
        val view = webView ?: return
        prefs.edit().putString(KEY_HOST, host).apply()
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // The players lie under the web view: the page shows them through its transparent areas.
        view.setBackgroundColor(Color.TRANSPARENT)
        view.webViewClient = InoRainWebViewClient(activity, host)
        // The bridge needs the player: only the main engine (built with it) registers one, once.
        if (player != null) {
            val mainActivity = activity as MainActivity
            val bridge = this.bridge
                ?: WebAppInterface(mainActivity, this, player, mainActivity.multiviewManager)
            this.bridge = bridge
            view.addJavascriptInterface(bridge, BRIDGE_NAME)
        }
        pageLoading = true
        view.loadUrl(host)
    }

    /**
     * Hands a content id (from a deep link) to the page. While the page is still loading, the id
     * is also kept and handed over again once the page has finished loading.
     */
    fun loadContent(id: String) {
        if (pageLoading) pendingContentId = id
        callWindow("loadContent", JSONObject.quote(id))
    }

    /** The back key: the page decides what it means. */
    fun backPressed() {
        callWindow("backPressed")
    }

    /** Loads the app's page again (also after the 404 or network-error page). */
    fun reloadApp() {
        val view = webView ?: return
        pageLoading = true
        view.loadUrl(host())
    }

    /** Starts the app again in MainActivity, in a new task. */
    fun restartApp(activity: Activity) {
        val intent = Intent.makeRestartActivityTask(ComponentName(activity, MainActivity::class.java))
        activity.startActivity(intent)
        activity.finish()
    }

    /** The page shown when the app's page answers 404 or cannot load. */
    fun set404Html(html: String) {
        prefs.edit().putString(KEY_404_HTML, html).apply()
    }

    /** The page shown while the network is down. */
    fun setNetworkErrorHTMLPage(html: String) {
        prefs.edit().putString(KEY_NETWORK_ERROR_HTML, html).apply()
    }

    /** With start-up mode on, the app opens when the device has booted (StartUpReceiver). */
    fun enableStartUpMode() {
        prefs.edit().putBoolean(KEY_START_UP_MODE, true).apply()
    }

    fun disableStartUpMode() {
        prefs.edit().putBoolean(KEY_START_UP_MODE, false).apply()
    }

    fun isStartUpModeEnabled(): Boolean = prefs.getBoolean(KEY_START_UP_MODE, false)

    /** Shows the page set by [set404Html], if the page set one. */
    fun show404Page() {
        showHtml(prefs.getString(KEY_404_HTML, "") ?: "")
    }

    /** Shows the page set by [setNetworkErrorHTMLPage], if the page set one. */
    fun showNetworkErrorPage() {
        showHtml(prefs.getString(KEY_NETWORK_ERROR_HTML, "") ?: "")
    }

    /** Called by the web view client when a page has finished loading. */
    fun pageFinished() {
        pageLoading = false
        val id = pendingContentId ?: return
        pendingContentId = null
        callWindow("loadContent", JSONObject.quote(id))
    }

    // endregion

    // region Results and callbacks to the page

    /**
     * Hands an HTTP result to the page. [result] comes as the content of a single-quoted
     * JavaScript literal (getFromUrl escapes the body that way); line breaks left in it (base64
     * bodies) are escaped here.
     */
    fun setRequestResult(url: String, code: String, result: String) {
        callWindow(
            "setRequestResult",
            JSONObject.quote(url), JSONObject.quote(code), "'" + escapeLineBreaks(result) + "'"
        )
    }

    /**
     * Hands a long (base64) result to the page in parts of [SPLIT_SIZE] characters:
     * `window.setRequestResultSplitted(url, code, part, index, count)`, index from 0 to count - 1;
     * the page joins the parts once index is count - 1. An empty result is one empty part.
     */
    fun setRequestResultSplitted(url: String, code: String, result: String) {
        val parts = if (result.isEmpty()) listOf("") else result.chunked(SPLIT_SIZE)
        parts.forEachIndexed { index, part ->
            callWindow(
                "setRequestResultSplitted",
                JSONObject.quote(url), JSONObject.quote(code), JSONObject.quote(part),
                index.toString(), parts.size.toString()
            )
        }
    }

    /** Result of a download-and-upload. */
    fun sendCallback(success: Boolean) {
        callWindow("sendCallback", success.toString())
    }

    fun log(message: String) {
        Log.i(TAG, message)
        callWindow("log", JSONObject.quote(message))
    }

    // endregion

    // region Main player events

    fun isPlayingChanged(isPlaying: Boolean) {
        callWindow("isPlayingChanged", isPlaying.toString())
    }

    fun buffering(percent: Int, position: Long) {
        callWindow("buffering", percent.toString(), position.toString())
    }

    fun androidPlayerTimeUpdate() {
        callWindow("androidPlayerTimeUpdate")
    }

    fun tracksDetected() {
        callWindow("tracksDetected")
    }

    fun streamEnded() {
        callWindow("streamEnded")
    }

    fun vout() {
        callWindow("vout")
    }

    fun playerError(code: Int, type: String, message: String) {
        callWindow("playerError", code.toString(), JSONObject.quote(type), JSONObject.quote(message))
    }

    // endregion

    // region Multiview events

    fun multiviewBuffering(slot: Int, percent: Int, position: Long) {
        callWindow("multiviewBuffering", slot.toString(), percent.toString(), position.toString())
    }

    fun multiviewVout(slot: Int) {
        callWindow("multiviewVout", slot.toString())
    }

    fun multiviewPlayerError(slot: Int, code: Int, type: String, message: String) {
        callWindow(
            "multiviewPlayerError",
            slot.toString(), code.toString(), JSONObject.quote(type), JSONObject.quote(message)
        )
    }

    fun multiviewStreamEnded(slot: Int) {
        callWindow("multiviewStreamEnded", slot.toString())
    }

    fun multiviewTracksDetected(slot: Int) {
        callWindow("multiviewTracksDetected", slot.toString())
    }

    fun multiviewIsPlayingChanged(slot: Int, isPlaying: Boolean) {
        callWindow("multiviewIsPlayingChanged", slot.toString(), isPlaying.toString())
    }

    fun multiviewAndroidPlayerTimeUpdate(slot: Int) {
        callWindow("multiviewAndroidPlayerTimeUpdate", slot.toString())
    }

    fun multiviewFallback(level: String, maxPlayers: Int, droppedSlot: Int, message: String) {
        callWindow(
            "multiviewFallback",
            JSONObject.quote(level), maxPlayers.toString(), droppedSlot.toString(), JSONObject.quote(message)
        )
    }

    fun multiviewActiveSlotChanged(slot: Int) {
        callWindow("multiviewActiveSlotChanged", slot.toString())
    }

    // endregion

    // region Billing (window.PAYMENTS)

    /** [status] is the JSON text of BillingManager.getBillingStatus(). */
    fun onBillingStatusChanged(status: String) {
        callPayments("onBillingStatusChanged", JSONObject.quote(status))
    }

    fun onProductsQueried(count: Int) {
        callPayments("onProductsQueried", count.toString())
    }

    /** [json] is a JSON array of subscriptions. */
    fun onSubscriptionsQueried(json: String) {
        callPayments("onSubscriptionsQueried", JSONObject.quote(json))
    }

    /** [json] is a JSON array of products and subscriptions. */
    fun onItemsQueried(json: String) {
        callPayments("onItemsQueried", JSONObject.quote(json))
    }

    fun onPurchaseSuccess(productId: String, type: String, orderId: String?, purchaseToken: String) {
        callPayments(
            "onPurchaseSuccess",
            JSONObject.quote(productId), JSONObject.quote(type), JSONObject.quote(orderId ?: ""),
            JSONObject.quote(purchaseToken)
        )
    }

    /** Amazon user data: request status, user id and marketplace. */
    fun sendUserDataResponse(status: String, userId: String, marketplace: String) {
        callPayments(
            "sendUserDataResponse",
            JSONObject.quote(status), JSONObject.quote(userId), JSONObject.quote(marketplace)
        )
    }

    /** One Amazon product. */
    fun sendProductData(sku: String, title: String, price: String) {
        callPayments(
            "sendProductData",
            JSONObject.quote(sku), JSONObject.quote(title), JSONObject.quote(price)
        )
    }

    /** An Amazon purchase answer (or "RESTORED" for a restored receipt). */
    fun sendPaymentResponse(status: String, sku: String, receiptId: String, userId: String) {
        callPayments(
            "sendPaymentResponse",
            JSONObject.quote(status), JSONObject.quote(sku), JSONObject.quote(receiptId),
            JSONObject.quote(userId)
        )
    }

    // endregion

    private fun host(): String =
        prefs.getString(KEY_HOST, null) ?: activity.getString(R.string.default_host)

    private fun showHtml(html: String) {
        if (html.isEmpty()) return
        runOnMain {
            webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /** `window.name && window.name(args);` */
    private fun callWindow(name: String, vararg args: String) {
        evaluate("window.$name && window.$name(${args.joinToString(", ")});")
    }

    /** `window.PAYMENTS && window.PAYMENTS.name && window.PAYMENTS.name(args);` */
    private fun callPayments(name: String, vararg args: String) {
        evaluate(
            "window.PAYMENTS && window.PAYMENTS.$name && " +
                "window.PAYMENTS.$name(${args.joinToString(", ")});"
        )
    }

    /** The web view is only touched on the main thread. */
    private fun evaluate(script: String) {
        runOnMain { webView?.evaluateJavascript(script, null) }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else activity.runOnUiThread(block)
    }

    companion object {
        /**
         * The one web view of the app; MainActivity clears it in onDestroy, which also drops a
         * content id still waiting for the page.
         */
        var webView: WebView? = null
            set(value) {
                field = value
                if (value == null) {
                    pageLoading = false
                    pendingContentId = null
                }
            }

        const val BRIDGE_NAME = "Android"
        const val PREFS_NAME = "INO_WEB_ENGINE"
        const val KEY_START_UP_MODE = "start_up_mode"
        private const val KEY_404_HTML = "html_404"
        private const val KEY_NETWORK_ERROR_HTML = "html_network_error"
        private const val KEY_HOST = "host"
        private const val TAG = "INO_WEB_ENGINE"

        /** Characters per part of [setRequestResultSplitted]. */
        const val SPLIT_SIZE = 100_000

        /** True from a load of the app's page until the client reports it finished. */
        @Volatile private var pageLoading = false

        /** A content id handed over while the page was loading, replayed when it finishes. */
        @Volatile private var pendingContentId: String? = null

        private fun escapeLineBreaks(value: String): String =
            value.replace("\r", "\\r").replace("\n", "\\n")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }
}
