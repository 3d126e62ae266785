/*
 * Gives the page loaded in the app's WebView a JavaScript-callable surface for device information,
 * player and multiview control, HTTP fetches, in-app billing, app management and HDMI-CEC power
 * control. Player and multiview calls pass through two helpers that check the activity's
 * `PlayerBridgeGate` on the UI thread. Commands go through `withBridgeUi` and are fire-and-forget.
 * Queries go through `withBridgeUiSync`, which blocks the calling thread for up to two seconds and
 * returns a fallback value when the gate is closed. HTTP results and purchase outcomes are not
 * returned; they are pushed back to the page later through `WebEngine.setRequestResult`,
 * `setRequestResultSplitted` or `evaluateJavascript`. The only mutable state held here is the
 * `SpeechRecognition` instance, which `setLanguageForRecognition` replaces.
 */
package app.zalrevel.android.Engine

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import app.zalrevel.android.Billing.BillingManager
import app.zalrevel.android.MainActivity
import app.zalrevel.android.Tools.AccessibilityUtils
import app.zalrevel.android.Tools.SpeechRecognition
import app.zalrevel.android.players.DrmConfig
import com.android.billingclient.api.Purchase
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Public interface exposed in JavaScript for catching video state
 */
class WebAppInterface(
    internal val activity: MainActivity,
    private val engine: WebEngine,
    internal val player: Player,
    internal val multiviewManager: MultiviewManager
) {
    /**
     * The application context, not the activity, is used for the package manager, resources,
     * shared preferences and accessibility lookups, so those calls do not hold on to the activity.
     */
    private val mContext: Context = activity.applicationContext
    internal val device: Device
    /**
     * This is a `var` because `setLanguageForRecognition` swaps in a new instance. `startVoice`
     * and `stopVoice` always act on whichever instance is current. The instance built in `init`
     * passes a null language.
     */
    private var speechRecognition: SpeechRecognition

    init {
        device = Device(activity)
        speechRecognition = SpeechRecognition(activity, null)
    }

    /**
     * The getter reads the gate from the activity on every access, so if the activity replaces its
     * gate, the bridge sees the new one at once.
     */
    internal val bridgeGate: PlayerBridgeGate
        get() = activity.playerBridgeGate

    /**
     * Runs a fire-and-forget command on the UI thread. The gate and the activity's destroyed state
     * are checked when the posted block runs, not when JavaScript calls in. A command queued just
     * before the gate closes is therefore dropped silently.
     */
    private fun withBridgeUi(block: () -> Unit) {
        activity.runOnUiThread {
            // This is checked again here, after the hop to the UI thread, because the gate or the
            // activity may have changed between posting and running.
            if (bridgeGate.isOpen && !activity.isDestroyed) {
                block()
            }
        }
    }

    /**
     * Runs a query on the UI thread and hands its value back to the calling JavaScript thread. If
     * the gate is closed, `fallback` is returned straight away and nothing is posted. Otherwise
     * the caller waits on a one-count latch for at most two seconds. Example: `isPlaying` with a
     * closed gate returns `false` without touching the player.
     */
    private fun <T> withBridgeUiSync(fallback: T, block: () -> T): T {
        if (!bridgeGate.isOpen) return fallback
        // This one-element list is a slot the UI-thread block can write and the waiting thread can
        // read afterwards. It starts with `fallback`, so any path that never assigns it still
        // yields the fallback.
        val result = mutableListOf<T>(fallback)
        val latch = CountDownLatch(1)
        // `Activity.runOnUiThread` runs the block inline when the caller is already on the UI
        // thread. In that case the latch is already released before `await` is reached, so there
        // is no deadlock.
        activity.runOnUiThread {
            try {
                if (bridgeGate.isOpen && !activity.isDestroyed) {
                    result[0] = block()
                }
            } finally {
                // The countdown sits in `finally` so the waiting thread is released even if
                // `block` throws. The exception itself is raised on the UI thread, not returned to
                // JavaScript.
                latch.countDown()
            }
        }
        try {
            // If the two seconds pass, or the wait is interrupted, execution simply falls through.
            // The slot then still holds `fallback` unless the block has already written to it.
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
        }
        return result[0]
    }

    @JavascriptInterface
    fun setBackgroundColor(color: String) {
        device.setBackground(color)
    }

    @JavascriptInterface
    fun setBackgroundImage(b64String: String) {
        device.setBackgroundImage(b64String)
    }

    /**
     * Builds a pipe-separated string of Android release, app version name and app version code.
     * Each part has its own `try`, so a failure in one lookup keeps that part's default, from
     * `"1"`, `"1.0.0"` and `"1"`, without losing the others.
     */
    @get:JavascriptInterface
    val version: String
        get() {
            var versionCodes = "1"
            var versionName: String? = "1.0.0"
            var versionNo = "1"
            try {
                versionName = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionName
            } catch (e: Exception) {
            }

            try {
                // Uses the integer `versionCode` from `PackageInfo`, turned into a string.
                versionNo = mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode.toString()
            } catch (e: Exception) {
            }

            try {
                versionCodes = Build.VERSION.RELEASE
            } catch (e: Exception) {
            }

            // For example, release `"12"`, name `"2.3.0"` and code `"230"` give `"12|2.3.0|230"`.
            // A null `versionName` is rendered by the template as the text `null`.
            return "$versionCodes|$versionName|$versionNo"
        }

    @get:JavascriptInterface
    val screenSize: String
        get() = try {
            // Reads pixel size from the application context's display metrics, for example
            // `"1920x1080"`. Any exception yields `"0x0"`.
            val metrics = mContext.resources.displayMetrics
            "${metrics.widthPixels}x${metrics.heightPixels}"
        } catch (e: Exception) {
            "0x0"
        }

    @get:JavascriptInterface
    val appName: String
        get() = "Tivi Player"

    @JavascriptInterface
    fun simpleAlert(title: String, message: String, btnText: String) {
        device.alertDialog(title, message, btnText)
    }


    // functions from Player class
    @get:JavascriptInterface
    val isPlaying: Boolean
        get() = withBridgeUiSync(false) { player.isPlaying() }

    /**
     * Returns the player's state integer, or `0` when the gate is closed or the call times out.
     */
    @get:JavascriptInterface
    val sate: Int
        get() = withBridgeUiSync(0) { player.getState() }

    @JavascriptInterface
    fun initPlayerWithUA(url: String, ms: Long, adTagUrl: String, userAgent: String?) {
        Log.i("Example Web View", "initPlayerWithUA called with userAgent: $userAgent")
        // Forwards to the same four-argument `player.initPlayer` as the fourth `initPlayer`
        // overload, with an extra log line of the user agent.
        withBridgeUi { player.initPlayer(url, ms, adTagUrl, userAgent) }
    }

    @JavascriptInterface
    fun initPlayerDrm(url: String, ms: Long, adTagUrl: String, userAgent: String?, drmConfigJson: String?) {
        // The DRM JSON is parsed on the calling thread before anything is posted. An invalid
        // config never reaches the player.
        val drmConfig = try {
            DrmConfig.fromJson(drmConfigJson)
        } catch (e: Exception) {
            Log.e("Example Web View", "initPlayerDrm: invalid drm config", e)
            // The parse-error report goes straight through `runOnUiThread` without the gate check.
            // JavaScript is therefore told about a bad config even while the gate is closed.
            activity.runOnUiThread {
                engine.playerError(-1, "INVALID_DRM_CONFIG", "invalid drm config")
            }
            return
        }
        // Only a successfully parsed `DrmConfig` reaches the gated player call.
        withBridgeUi { player.initPlayerDrm(url, ms, adTagUrl, userAgent, drmConfig) }
    }

    @JavascriptInterface
    fun reload() {
        // Not gated: the app is reloaded whether or not the player bridge is open.
        activity.runOnUiThread { engine.reloadApp() }
    }

    /**
     * The three multiview queries use `withBridgeUiSync`, so a closed gate or a timeout reads as
     * not playing or as `0L`.
     */
    @JavascriptInterface
    fun multiviewIsPlaying(slot: Int): Boolean = withBridgeUiSync(false) {
        multiviewManager.isPlayingSlot(slot)
    }

    @JavascriptInterface
    fun multiviewGetDuration(slot: Int): Long = withBridgeUiSync(0L) {
        multiviewManager.getDurationSlot(slot)
    }

    @JavascriptInterface
    fun multiviewGetPosition(slot: Int): Long = withBridgeUiSync(0L) {
        multiviewManager.getPositionSlot(slot)
    }

    @get:JavascriptInterface
    val videoDuration: Long
        get() = withBridgeUiSync(0L) { player.duration }

    @get:JavascriptInterface
    val currentTime: Long
        get() = withBridgeUiSync(0L) { player.currentTime }

    /**
     * The screen dimension and device-identity getters call `device` directly on the JavaScript
     * bridge thread, without the gate or a UI-thread hop.
     */
    @get:JavascriptInterface
    val width: Float
        get() = device.getScreenWidth().toFloat()

    @get:JavascriptInterface
    val height: Float
        get() = device.getScreenHeight().toFloat()

    @get:JavascriptInterface
    val IP: String
        get() = device.getIP()

    @get:JavascriptInterface
    val model: String
        get() = device.getDeviceName()

    @get:JavascriptInterface
    val deviceId: String
        get() = device.getDeviceId()

    @JavascriptInterface
    @Throws(IOException::class)
    fun deleteProgram(id: String): Boolean {
        // Returns the `Device` result as is. An `IOException` from `Device` is declared and
        // propagates to the bridge.
        return device.deleteProgram(id)
    }

    @JavascriptInterface
    @Throws(IOException::class)
    fun addProgram(title: String, description: String, poster: String, id: String): String {
        // Note the argument order. JavaScript passes `poster` before `id`, but `Device.addProgram`
        // receives `id` before `poster`.
        return device.addProgram(title, description, id, poster)
    }

    @get:JavascriptInterface
    val volumeOfThePlayer: Float
        get() = withBridgeUiSync(0f) { player.volume }

    @JavascriptInterface
    fun toastShot(text: String) {
        device.toastShort(text)
    }

    @JavascriptInterface
    fun toastLong(text: String) {
        device.toastLong(text)
    }

    @JavascriptInterface
    fun exitApp() {
        device.exitApp()
    }

    @JavascriptInterface
    fun set404Html(html: String) {
        engine.set404Html(html)
    }

    @JavascriptInterface
    fun setNetworkErrorHTMLPage(html: String) {
        engine.setNetworkErrorHTMLPage(html)
    }

    @JavascriptInterface
    fun launchApp(packageId: String): Boolean {
        return device.launchApp(packageId)
    }

    @JavascriptInterface
    fun enableStartUpMode() {
        engine.enableStartUpMode()
    }

    @JavascriptInterface
    fun disableStartUpMode() {
        engine.disableStartUpMode()
    }

    @JavascriptInterface
    fun isStartUpModeEnabled(): Boolean {
        return engine.isStartUpModeEnabled()
    }

    @JavascriptInterface
    fun enableStrictBackgroundExit() {
        // The strict-background-exit flag lives under the key `strict_background_exit` in the
        // `WebEngine.PREFS_NAME` preferences file. `apply()` writes to disk asynchronously, but
        // the in-memory value updates at once, so an immediate `isStrictBackgroundExitEnabled`
        // sees it.
        mContext.getSharedPreferences(WebEngine.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("strict_background_exit", true).apply()
    }

    @JavascriptInterface
    fun disableStrictBackgroundExit() {
        mContext.getSharedPreferences(WebEngine.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("strict_background_exit", false).apply()
    }

    @JavascriptInterface
    fun isStrictBackgroundExitEnabled(): Boolean {
        // Defaults to `false` when the flag has never been set.
        return mContext.getSharedPreferences(WebEngine.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("strict_background_exit", false)
    }

    @JavascriptInterface
    fun setReturnMode(mode: Boolean) {
        device.setReturnMode(mode)
    }

    @JavascriptInterface
    fun cancelRequests() {
        Log.i("TAG", "cancelRequests: ")
        // Cancels the requests queued in `Device`. For a cancelled call, the result the page
        // receives depends on how `Device` reports cancellation.
        device.cancelQueuedRequests()
    }

    @JavascriptInterface
    fun downloadAndUpload(url: String, uploadUrl: String, authToken: String, folder: String) {
        device.downloadAndUpload(url, uploadUrl, authToken, folder)
    }

    /**
     * The one-argument overloads let JavaScript omit the user agent. They pass `null` on to the
     * two-argument form.
     */
    @JavascriptInterface
    fun getFromUrl(url: String) {
        getFromUrl(url, null)
    }

    /**
     * Starts an asynchronous GET through `Device` and returns at once. The body is later
     * delivered, escaped as text, to `WebEngine.setRequestResult` together with the URL and the
     * HTTP status code as a string.
     */
    @JavascriptInterface
    fun getFromUrl(url: String, userAgent: String?) {
        Log.i("TAG", "getFromUrl: ")
        device.executeHttpRequestAsync(url, object : Callback {
            // Transport failures are reported with the synthetic code `"500"` and the text
            // `"Error: "` plus the exception message. The page can tell them apart from a real 500
            // only by the message.
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResult(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and transformed on a new thread. The result is then posted to
                // the UI thread before `WebEngine` is called. Non-2xx responses also take this
                // path, with their real status code.
                Thread {
                    // Backslashes are escaped first, so the backslashes added for quotes and
                    // newlines are not doubled. For example, `it's` followed by a line break
                    // becomes `it\'s\n`. A null body becomes an empty string.
                    try {
                        // Escape the body so it can be embedded in a JavaScript string literal
                        val result = response.body?.string()
                            .orEmpty()
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\"", "\\\"")
                        activity.runOnUiThread {
                            // A new `WebEngine` is constructed around the activity for each
                            // delivery rather than reusing `engine`.
                            WebEngine(activity).setRequestResult(url, response.code.toString(), result)
                        }
                    } catch (e: IOException) {
                        // A failure while reading the body is routed to `onFailure`, so the page
                        // receives `"500"` and an error message instead of a partial body.
                        onFailure(call, e)
                    }
                }.start()
            }
        }, userAgent)
    }

    @JavascriptInterface
    fun getFromUrlB64(url: String) {
        getFromUrlB64(url, null)
    }

    @JavascriptInterface
    fun getFromUrlB64(url: String, userAgent: String?) {
        Log.i("TAG", "getFromUrlB64: ")
        // Same flow as `getFromUrl`, but the raw body bytes are Base64-encoded instead of escaped,
        // so binary content survives the trip.
        device.executeHttpRequestAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResult(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Thread {
                    try {
                        // `Base64.DEFAULT` inserts line breaks into long output. For example, 3
                        // bytes encode to 4 characters plus a trailing newline. A null body
                        // encodes to an empty string.
                        val result = String(
                            Base64.encode(
                                response.body?.bytes() ?: byteArrayOf(),
                                Base64.DEFAULT
                            ),
                            Charsets.UTF_8
                        )
                        activity.runOnUiThread {
                            WebEngine(activity).setRequestResult(url, response.code.toString(), result)
                        }
                    } catch (e: IOException) {
                        Log.i("TAG", "run: " + e.message)
                        onFailure(call, e)
                    }
                }.start()
            }
        }, userAgent)
    }

    @JavascriptInterface
    fun getFromUrlB64Splitted(url: String) {
        getFromUrlB64Splitted(url, null)
    }

    @JavascriptInterface
    fun getFromUrlB64Splitted(url: String, userAgent: String?) {
        // Identical to `getFromUrlB64` except that both success and failure go to
        // `setRequestResultSplitted`.
        device.executeHttpRequestAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResultSplitted(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Thread {
                    try {
                        val result = String(
                            Base64.encode(
                                response.body?.bytes() ?: byteArrayOf(),
                                Base64.DEFAULT
                            ),
                            Charsets.UTF_8
                        )
                        activity.runOnUiThread {
                            WebEngine(activity).setRequestResultSplitted(url, response.code.toString(), result)
                        }
                    } catch (e: IOException) {
                        Log.d("TAG", "run: " + e.message)
                        onFailure(call, e)
                    }
                }.start()
            }
        }, userAgent)
    }

    @JavascriptInterface
    fun setLanguageForRecognition(languageStr: String, countryStr: String): Boolean {
        // Replaces the recognizer only when a `Locale` is built without an exception. Otherwise it
        // returns `false` and keeps the existing instance.
        return try {
            val language = Locale(languageStr, countryStr)
            // The new instance takes effect for the next `startVoice`.
            speechRecognition = SpeechRecognition(activity, language)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun startVoice() {
        speechRecognition.startVoiceRecognition()
    }

    @JavascriptInterface
    fun stopVoice() {
        speechRecognition.stopVoiceRecognition()
    }

    @get:JavascriptInterface
    val isTalkBackEnabled: Boolean get() = AccessibilityUtils.isTalkBackEnabled(mContext)

    /**
     * The Amazon calls are silent no-ops while the activity's `amazonBillingManager` is null.
     * Results, if any, come back through that manager, not through these methods.
     */
    @JavascriptInterface
    fun purchaseAmazonProduct(sku: String) {
        activity.amazonBillingManager?.purchaseProduct(sku)
    }

    @JavascriptInterface
    fun restoreAmazonPurchases() {
        activity.amazonBillingManager?.restorePurchases()
    }

    @JavascriptInterface
    fun restoreAllAmazonPurchases() {
        activity.amazonBillingManager?.restorePurchases(true)
    }

    @JavascriptInterface
    fun getAmazonUserData() {
        activity.amazonBillingManager?.getUserData()
    }

    @JavascriptInterface
    fun getAmazonUserId(): String {
        // Returns an empty string when there is no Amazon billing manager.
        return activity.amazonBillingManager?.getUserId() ?: ""
    }

    @JavascriptInterface
    fun getAmazonProducts(skuListJson: String) {
        activity.amazonBillingManager?.getProducts(skuListJson)
    }

    @JavascriptInterface
    fun purchaseProduct(productId: String) {
        purchaseProduct(productId, null)
    }

    /**
     * Starts a one-time purchase through the Google Play `BillingManager` and returns at once. The
     * outcome reaches the page as a call to `window.PAYMENTS.onPurchaseSuccess` or
     * `onPurchaseError`, run on the UI thread. Nothing happens while `billingManager` is null.
     */
    @JavascriptInterface
    fun purchaseProduct(productId: String, obfuscatedUserId: String?) {
        activity.billingManager?.purchaseProduct(productId, obfuscatedUserId, object : BillingManager.PurchaseCallback {
            override fun onSuccess(purchase: Purchase) {
                activity.runOnUiThread {
                    Log.i("TAG", "onError: '${productId}', Purchased")
                    // Only the first product of the purchase is reported. With an empty product
                    // list, the template renders the text `null`.
                    val inAppProduct = purchase.products.firstOrNull()
                    val orderId = purchase.orderId
                    val purchaseToken = purchase.purchaseToken
                    // The product type argument is the literal `one_time`. This distinguishes it
                    // from `purchaseSubscription`, which sends `subscription` to the same
                    // JavaScript callback.
                    val js = "window.PAYMENTS.onPurchaseSuccess('$inAppProduct', 'one_time', '$orderId', '$purchaseToken')"
                    WebEngine.webView?.evaluateJavascript(js, null)
                }
            }

            override fun onError(error: String) {
                activity.runOnUiThread {
                    Log.i("TAG", "onError: '${productId}', '${error}'")

                    // `JSONObject.quote` turns each value into a double-quoted, escaped string
                    // literal. An error text containing quotes, such as `"a\"b"`, therefore stays
                    // one argument.
                    val js = "window.PAYMENTS.onPurchaseError(${JSONObject.quote(productId)}, ${JSONObject.quote(error)})"
                    WebEngine.webView?.evaluateJavascript(js, null)
                }
            }
        })
    }

    @JavascriptInterface
    fun purchaseSubscription(productId: String) {
        purchaseSubscription(productId, null)
    }

    @JavascriptInterface
    fun purchaseSubscription(productId: String, obfuscatedUserId: String?) {
        // Mirrors `purchaseProduct`, but uses the manager's subscription flow and reports the type
        // `subscription`.
        activity.billingManager?.purchaseSubscription(productId, obfuscatedUserId, object : BillingManager.PurchaseCallback {
            override fun onSuccess(purchase: Purchase) {
                activity.runOnUiThread {
                    val inAppProduct = purchase.products.firstOrNull()
                    val orderId = purchase.orderId
                    val purchaseToken = purchase.purchaseToken
                    val js = "window.PAYMENTS.onPurchaseSuccess('$inAppProduct', 'subscription', '$orderId', '$purchaseToken')"
                    WebEngine.webView?.evaluateJavascript(js, null)
                }
            }

            override fun onError(error: String) {
                activity.runOnUiThread {

                    val js = "window.PAYMENTS.onPurchaseError(${JSONObject.quote(productId)}, ${JSONObject.quote(error)})"
                    WebEngine.webView?.evaluateJavascript(js, null)
                }
            }
        })
    }

    @JavascriptInterface
    fun isProductPurchased(productId: String): Boolean {
        // Without a billing manager, every ownership check answers `false`.
        return activity.billingManager?.isPurchased(productId) ?: false
    }

    @JavascriptInterface
    fun isProductSubscribed(productId: String): Boolean {
        return activity.billingManager?.isSubscribed(productId) ?: false
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAllPurchases(): String {
        // Returns an empty JSON array string when billing is unavailable, so the page can always
        // parse the result.
        return activity.billingManager?.getAllPurchases() ?: "[]"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getProductDetails(productId: String): String {
        return activity.billingManager?.getProductDetails(productId) ?: "{}"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun restorePurchases(): String {
        return activity.billingManager?.restorePurchases() ?: "[]"
    }

    @JavascriptInterface
    fun queryProducts(productIdsJson: String) {
        try {
            // Parses a JSON array of product IDs. Any parse error, including a non-string element,
            // is logged through `engine.log`, and no query is sent.
            val jsonArray = org.json.JSONArray(productIdsJson)
            val productIds = ArrayList<String>()
            val subscriptionIds = ArrayList<String>()

            for (i in 0 until jsonArray.length()) {
                val productId = jsonArray.getString(i)
                productIds.add(productId)
            }

            // Only in-app product IDs are queried here. The subscription list is passed empty.
            activity.billingManager?.queryProductsByIds(productIds, subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing product IDs: ${e.message}")
        }
    }

    @JavascriptInterface
    fun querySubscriptions(subscriptionIdsJson: String) {
        try {
            // Same as `queryProducts`, but the parsed IDs go to the subscription query.
            val jsonArray = org.json.JSONArray(subscriptionIdsJson)
            val subscriptionIds = ArrayList<String>()

            for (i in 0 until jsonArray.length()) {
                val subscriptionId = jsonArray.getString(i)
                subscriptionIds.add(subscriptionId)
            }

            activity.billingManager?.querySubscriptionsByIds(subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing subscription IDs: ${e.message}")
        }
    }

    @JavascriptInterface
    fun queryItems(productIdsJson: String, subscriptionIdsJson: String) {
        try {
            val productIds = ArrayList<String>()
            val subscriptionIds = ArrayList<String>()

            // Both arrays are parsed before the manager is called. A malformed second array means
            // neither list is queried.
            val jsonArray = org.json.JSONArray(productIdsJson)
            for (i in 0 until jsonArray.length()) {
                val productId = jsonArray.getString(i)
                productIds.add(productId)
            }

            val subIdsArray = org.json.JSONArray(subscriptionIdsJson)
            for (i in 0 until subIdsArray.length()) {
                val subscriptionId = subIdsArray.getString(i)
                subscriptionIds.add(subscriptionId)
            }

            activity.billingManager?.queryItems(productIds, subscriptionIds)
        } catch (e: Exception) {
            engine.log("Error parsing item IDs: ${e.message}")
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAllAvailableProducts(): String {
        return activity.billingManager?.getAllAvailableProducts() ?: "[]"
    }

    @JavascriptInterface
    fun isBillingSupported(): Boolean {
        return activity.billingManager?.isBillingSupported() ?: false
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getBillingStatus(): String {
        // When there is no Google billing manager, a fixed status object is returned, built here
        // with the same field names. For example, `supported` is `false`, `state` is `unavailable`
        // and `responseCode` is JSON null.
        return activity.billingManager?.getBillingStatus() ?: JSONObject().apply {
            put("supported", false)
            put("state", "unavailable")
            put("clientReady", false)
            put("billingLibraryVersion", "8.0.0")
            put("deviceSdkInt", Build.VERSION.SDK_INT)
            put("responseCode", JSONObject.NULL)
            put("message", "Google Play Billing client is unavailable on this device")
            put("features", JSONObject())
        }.toString()
    }

    @JavascriptInterface
    fun installApk(url: String, fileNameExtra: String) {
        device.installApk(url, fileNameExtra)
    }

    /**
     * Identical to `installApk`. Both names forward to `device.installApk`.
     */
    @JavascriptInterface
    fun installApp(url: String, fileNameExtra: String) {
        device.installApk(url, fileNameExtra)
    }

    @JavascriptInterface
    fun getAppVersion(packageName: String): String {
        return device.getAppVersion(packageName)
    }

    @JavascriptInterface
    fun getInstallerPackageName(): String {
        return device.getInstallerPackageName()
    }

    @JavascriptInterface
    fun getInstallSource(): String {
        return device.getInstallSource()
    }

    @JavascriptInterface
    fun clearApplicationUserData(packageName: String): Boolean {
        return device.clearApplicationUserData(packageName)
    }

    @JavascriptInterface
    fun restartApp() {
        // Posted to the UI thread and not gated.
        activity.runOnUiThread { engine.restartApp(activity) }
    }

    @JavascriptInterface
    fun launchIntent(intentString: String): Boolean {
        return device.launchIntent(intentString)
    }

    @JavascriptInterface
    fun launchSettings(): Boolean {
        return device.launchSettings()
    }

    @JavascriptInterface
    fun clearDefaults() {
        device.clearDefaults()
    }

    @JavascriptInterface
    fun requestDefault() {
        device.requestDefault()
    }

    @JavascriptInterface
    fun showLauncherSelection() {
        device.showLauncherSelection()
    }

    @get:JavascriptInterface
    val mACAddress: String get() = device.getMACAddress()

    @JavascriptInterface
    fun closeKeyboard() {
        device.closeKeyboard()
    }

    @JavascriptInterface
    fun isKeyboardOpen(): Boolean {
        return device.isKeyboardOpen()
    }

    @JavascriptInterface
    fun getKeyboardHeight(): Int {
        return device.getKeyboardHeight()
    }

    @get:JavascriptInterface
    val keyboardHeightRatio: Float get() = withBridgeUiSync(0f) {
        // `GetKeyboardHeightRatioRunnable` is given a fresh one-element slot and a new latch, and
        // it is run inline. Its slot 0, which starts at `0f`, is then read back as the `Float`.
        mutableListOf<Any?>(0f).also { GetKeyboardHeightRatioRunnable(this, it, CountDownLatch(1), this).run() }[0] as Float
    }

    @JavascriptInterface
    fun getHdmiCecStatus(): String = device.getHdmiCecStatus()

    @JavascriptInterface
    fun isHdmiCecAvailable(): Boolean = device.isHdmiCecAvailable()

    @JavascriptInterface
    fun turnOnTv(): Boolean = device.turnOnTv()

    @JavascriptInterface
    fun turnOffTv(): Boolean = device.turnOffTv()

    @JavascriptInterface
    fun turnOffTvAfterOneTouchPlay(): Boolean = device.turnOffTvAfterOneTouchPlay()

    /**
     * These two HDMI-CEC names are aliases. One-touch play calls `turnOnTv`, and standby calls
     * `turnOffTv`.
     */
    @JavascriptInterface
    fun sendHdmiCecOneTouchPlay(): Boolean = device.turnOnTv()

    @JavascriptInterface
    fun sendHdmiCecStandby(): Boolean = device.turnOffTv()

    /**
     * An asynchronous POST that reports results like `getFromUrlB64`, through `setRequestResult`
     * keyed by URL. There is no user-agent parameter.
     */
    @JavascriptInterface
    fun postFromUrlB64(url: String, body: String) {
        Log.i("TAG", "postFromUrlB64: ")
        // This `Device` overload takes the request body string between the URL and the callback.
        device.executeHttpRequestAsync(url, body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    WebEngine(activity).setRequestResult(url, "500", "Error: " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Thread {
                    try {
                        val result = String(
                            Base64.encode(
                                (response.body?.bytes() ?: byteArrayOf()),
                                Base64.DEFAULT
                            ),
                            Charsets.UTF_8
                        )
                        activity.runOnUiThread {
                            WebEngine(activity).setRequestResult(url, response.code.toString(), result)
                        }
                    } catch (e: IOException) {
                        Log.i("TAG", "run: " + e.message)
                        onFailure(call, e)
                    }
                }.start()
            }
        })
    }


    //                STREAMER

    /**
     * Gets data about selected player input streams
     */
    @JavascriptInterface
    fun getSelectedTrack(type: String): String = withBridgeUiSync("{}") {
        // The type string is mapped through `player.getTypeByString` inside the UI-thread block.
        // `"{}"` is returned when the gate is closed or the call times out.
        player.getSelectedTrack(player.getTypeByString(type))
    }

    @JavascriptInterface
    fun repeatMode(mode: String) {
        withBridgeUi { player.setRepeatMode(mode) }
    }

    /**
     * Selects player input stream with given ID
     */
    @JavascriptInterface
    fun selectTrack(type: String, track_index: Int, group_index: Int) {
        // The track and group indices are forwarded unchanged. Any range checking happens in
        // `Player`.
        withBridgeUi { player.selectTrack(player.getTypeByString(type), track_index, group_index) }
    }

    /**
     * Gets player input resolution
     */
    @get:JavascriptInterface
    val videoResolution: String
        get() = withBridgeUiSync("Resolution not detected") { player.getVideoResolution() }


    /**
     * Sets player aspect ratio
     */
    @JavascriptInterface
    fun setAspectRatio(ratio: String) {
        withBridgeUi { player.setAspectRatio(ratio) }
    }


    /**
     * Initializes player
     */
    @JavascriptInterface
    fun initPlayer(url: String, ms: Long) {
        withBridgeUi { player.initPlayer(url, ms) }
    }

    /**
     * Initializes player
     */
    @JavascriptInterface
    fun initPlayer(url: String) {
        withBridgeUi { player.initPlayer(url) }
    }

    /**
     * Initializes player
     */
    @JavascriptInterface
    fun initPlayer(url: String, ms: Long, adTagUrl: String) {
        withBridgeUi { player.initPlayer(url, ms, adTagUrl) }
    }

    /**
     * Initializes player
     */
    @JavascriptInterface
    fun initPlayer(url: String, ms: Long, adTagUrl: String, userAgent: String?) {
        withBridgeUi { player.initPlayer(url, ms, adTagUrl, userAgent) }
    }


    /**
     * Sets a custom media time
     */
    @JavascriptInterface
    fun enableCustomDuration(duration: Long) {
        // All player commands below are fire-and-forget through `withBridgeUi`. They have no
        // return value, and they are dropped while the gate is closed.
        withBridgeUi { player.enableCustomDuration(duration) }
    }

    /**
     * Disables the custom media time
     */
    @JavascriptInterface
    fun disableCustomDuration() {
        withBridgeUi { player.disableCustomDuration() }
    }

    /**
     * Play the video
     */
    @JavascriptInterface
    fun play() {
        withBridgeUi { player.play() }
    }

    /**
     * Pause the video
     */
    @JavascriptInterface
    fun pause() {
        withBridgeUi { player.pause() }
    }


    /**
     * Destroys the player
     */
    @JavascriptInterface
    fun destroyPlayer() {
        withBridgeUi { player.destroyPlayer() }
    }

    @JavascriptInterface
    fun multiviewGetCapability(): String = withBridgeUiSync("{}") {
        multiviewManager.getCapabilityJson()
    }

    @JavascriptInterface
    fun multiviewSetActiveSlot(slot: Int) {
        withBridgeUi { multiviewManager.setActiveSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewForceMaxPlayers(count: Int) {
        // `multiviewForceMaxPlayers` forwards its count to `setForcedMaxPlayers` unchanged.
        withBridgeUi { multiviewManager.setForcedMaxPlayers(count) }
    }

    @JavascriptInterface
    fun multiviewSetEngine(engine: String) {
        withBridgeUi { multiviewManager.setMultiviewEngine(engine) }
    }

    @JavascriptInterface
    fun multiviewEnter() {
        withBridgeUi { multiviewManager.enter() }
    }

    @JavascriptInterface
    fun multiviewExit() {
        withBridgeUi { multiviewManager.exit() }
    }

    @JavascriptInterface
    fun multiviewDestroyAll() {
        withBridgeUi { multiviewManager.destroyAll() }
    }

    /**
     * The web page's width and height are passed along with the slot rectangle, together with its
     * size and position.
     */
    @JavascriptInterface
    fun multiviewSetSlotLayout(
        slot: Int,
        w: Int,
        h: Int,
        x: Int,
        y: Int,
        webWidth: Int,
        webHeight: Int
    ) {
        withBridgeUi {
            multiviewManager.setSlotLayout(slot, w, h, x, y, webWidth, webHeight)
        }
    }

    @JavascriptInterface
    fun multiviewInitSlot(slot: Int, url: String) {
        // Without a start position, this overload starts the slot at `0L`.
        withBridgeUi { multiviewManager.initSlot(slot, url, 0L) }
    }

    @JavascriptInterface
    fun multiviewInitSlot(slot: Int, url: String, ms: Long) {
        withBridgeUi { multiviewManager.initSlot(slot, url, ms) }
    }

    @JavascriptInterface
    fun multiviewInitSlot(slot: Int, url: String, ms: Long, previewUrl: String) {
        withBridgeUi { multiviewManager.initSlot(slot, url, ms, previewUrl) }
    }

    @JavascriptInterface
    fun multiviewPlay(slot: Int) {
        withBridgeUi { multiviewManager.playSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewPause(slot: Int) {
        withBridgeUi { multiviewManager.pauseSlot(slot) }
    }

    @JavascriptInterface
    fun multiviewSeekTo(slot: Int, ms: Long) {
        withBridgeUi { multiviewManager.seekSlot(slot, ms) }
    }

    @JavascriptInterface
    fun multiviewSetVolume(slot: Int, volume: Float) {
        withBridgeUi { multiviewManager.setVolumeSlot(slot, volume) }
    }

    @JavascriptInterface
    fun multiviewDestroySlot(slot: Int) {
        withBridgeUi { multiviewManager.destroySlot(slot) }
    }

    /**
     * Seek to the specified time
     */
    @JavascriptInterface
    fun seekTo(ms: Long) {
        withBridgeUi { player.seekTo(ms) }
    }

    /**
     * Sets playback speed
     */
    @JavascriptInterface
    fun setSpeed(speed: Long) {
        // Speed is passed as a `Long`, so JavaScript cannot send fractional speeds through this
        // method.
        withBridgeUi { player.setSpeed(speed) }
    }

    /**
     * Seek to the specified time for VLC player
     */
    @JavascriptInterface
    fun seekToVlc(newPos: Float) {
        // Takes a fractional position for the VLC player rather than milliseconds.
        withBridgeUi { player.setVlcFractionalPosition(newPos) }
    }


    @JavascriptInterface
    fun setPlayer(pl: String) {
        withBridgeUi { player.setVideoPlayer(pl) }
    }

    @JavascriptInterface
    fun setPlayerPositions(w: Int, h: Int, x: Int, y: Int, webWidth: Int, webHeight: Int) {
        // As with multiview slots, the page dimensions are sent along with the player rectangle.
        withBridgeUi {
            player.setPlayerViewPositions(w, h, x, y, webWidth, webHeight)
        }
    }

    /**
     * Gets player tracks
     */
    @get:JavascriptInterface
    val tracks: String
        get() = withBridgeUiSync("{}") { player.getTracks() }


    /**
     * Sets volume of the player
     */
    @JavascriptInterface
    fun setVolumeOfThePlayer(volume: Float) {
        // Pairs with `volumeOfThePlayer`. That getter reads `player.volume` through the
        // synchronous path, with a fallback of `0f`.
        withBridgeUi { player.setVolume(volume) }
    }

    /**
     * Set player full screen
     */
    @JavascriptInterface
    fun setPlayerFullScreen() {
        withBridgeUi { player.setPlayerFullScreen() }
    }

    @JavascriptInterface
    fun disableTextTrack() {
        withBridgeUi { player.disableTextTrack() }
    }

    @JavascriptInterface
    fun setSubtitleStyle(
        color: String,
        backgroundColor: String,
        fontSize: Int,
        fontOpacity: Double
    ) {
        // Colour, background colour, font size and opacity are forwarded unchanged to `Player`.
        withBridgeUi {
            player.setSubtitleStyle(color, backgroundColor, fontSize, fontOpacity)
        }
    }
}
