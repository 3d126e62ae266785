/*
 * Tests how BillingManager and the page's bridge report Google Play Billing setup, product
 * queries, purchase flows and purchase updates to the web page. Page replaces WebEngine.webView as
 * soon as it is built, so every script the engine evaluates is recorded in order. The tests then
 * call bridge methods, add ProductDetails to the manager's private product flows by reflection,
 * and feed results straight into onBillingSetupFinished and onPurchasesUpdated as Play would.
 * Assertions compare the recorded scripts with scripts built by pay and logged. Answers from the
 * billing client's own threads arrive through the main looper, so Page.await pumps it until the
 * expected script shows up.
 */
package app.zalrevel.android.Billing

import android.webkit.ValueCallback
import android.webkit.WebView
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.Host
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The started app's page, swapped in as WebEngine.webView: keeps every script and load (ShadowWebView, the last only). */
class Page(val host: Host) : WebView(host.activity) {
    val bridge = host.bridge
    /**
     * Runs after bridge is read but before the two lists below exist. From here on, scripts sent
     * through WebEngine.webView reach this object's overrides instead of the host's view.
     */
    init { WebEngine.webView = this }
    val scripts = mutableListOf<String>()
    val loads = mutableListOf<String>()
    /**
     * Records the script and then still passes it to super, so the shadow's own record stays as it
     * was.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, resultCallback)
    }
    override fun loadUrl(url: String) {
        loads += url
        super.loadUrl(url)
    }
    /**
     * Matching ".name(" finds one hit per script for either form. For example, calls("log")
     * matches "window.log && window.log(...)" only once, because "window.log &&" has no
     * parenthesis after the name.
     */
    fun calls(name: String) = scripts.filter { it.contains(".$name(") }
    /** Runs the main looper (the client's threads post to it) until [done], at most 20 s. */
    fun await(done: (List<String>) -> Boolean) {
        // The deadline is 20 s of wall time. Each pass runs whatever the client's threads posted
        // to the main looper, then sleeps 25 ms. The final assert lists every recorded script when
        // the wait times out.
        val end = System.currentTimeMillis() + 20_000
        while (!done(scripts) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(25) }
        assertTrue("page never heard: $scripts", done(scripts))
    }
}

/** The script WebEngine runs for a billing callback, and for a log line. */
fun pay(name: String, vararg args: String) =
    "window.PAYMENTS && window.PAYMENTS.$name && window.PAYMENTS.$name(${args.joinToString(", ") { JSONObject.quote(it) }});"
/**
 * The message is JSON-quoted, so embedded quotes come out escaped. For example, logged("a") gives
 * window.log && window.log("a");.
 */
fun logged(message: String) = "window.log && window.log(${JSONObject.quote(message)});"

/** Google Play Billing 8.0.0 (real); with no Play Store here, setup ends BILLING_UNAVAILABLE. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * Page must exist before bridge and manager are read, because both are taken from it.
     */
    private val page = Page(Host())
    private val bridge = page.bridge
    /**
     * The non-null assertion fails the whole class at construction if the activity did not create
     * a billing manager.
     */
    private val manager = page.host.activity.billingManager!!

    @After fun tearDown() = page.host.close()

    /**
     * Builds a BillingResult the same way Play's client would hand one back, with a code and an
     * optional debug message.
     */
    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    private val ok = result(BillingResponseCode.OK)
    /**
     * Builds the purchase from Play's JSON form with the signature "sig". The token is "tok-" plus
     * the order id. State 0 is the purchased case that the tests expect to be stored, and state 4
     * is the case the manager logs as pending.
     */
    private fun purchase(product: String, order: String, state: Int = 0) = Purchase(
        """{"orderId":"$order","productId":"$product","purchaseState":$state,"purchaseToken":"tok-$order","acknowledged":true}""", "sig"
    )

    /** Products only the test supplies, as Play's product query would have listed them. */
    private fun offer(field: String, json: String) {
        // ProductDetails only has a non-public constructor that takes the JSON, so reflection
        // makes it accessible.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
        // Reads the manager's private state flow by field name and appends to it. Earlier offers
        // stay in place, so the second subscription offered in a test sits at index 1.
        @Suppress("UNCHECKED_CAST")
        val flow = BillingManager::class.java.getDeclaredField(field).apply { isAccessible = true }
            .get(manager) as MutableStateFlow<List<ProductDetails>>
        flow.value = flow.value + details
    }
    /**
     * The one-time offer's formattedPrice becomes the "price" that the bridge reports. The type
     * "inapp" is reported back as "one_time".
     */
    private fun offerProduct(id: String) = offer("_availableProducts",
        """{"productId":"$id","type":"inapp","title":"T$id","oneTimePurchaseOfferDetails":{"formattedPrice":"$1"}}""")
    /**
     * With withOffer false the offer list is empty, and buying such a subscription is refused with
     * "No offer available". Otherwise there is one offer whose first pricing phase supplies the
     * price "$2" and the billingPeriod "P1M".
     */
    private fun offerSubscription(id: String, withOffer: Boolean = true) = offer("_availableSubscriptions",
        """{"productId":"$id","type":"subs","title":"T$id","subscriptionOfferDetails":""" + (if (!withOffer) "[]}"
            else """[{"offerIdToken":"ot","pricingPhases":[{"billingPeriod":"P1M","formattedPrice":"$2"}]}]}"""))

    /** The page heard the purchase just asked for refused (the bridge's line); forgets it. */
    private fun refused(id: String, error: String) {
        // Requires exactly one refusal, written in the bridge's own form
        // "window.PAYMENTS.onPurchaseError(" rather than pay's form. A message ending in \") must
        // match whole; launchFailed matches only as a prefix, because the client adds its own
        // reason.
        assertTrue(page.calls("onPurchaseError").single().startsWith("window.PAYMENTS.onPurchaseError(\"$id\", \"$error"))
        page.scripts.clear()
    }
    /**
     * With no Play Store, every launch attempt fails with this prefix followed by the client's
     * message.
     */
    private val launchFailed = "Failed to launch billing flow: "

    @Test
    fun statusSupportAndEmptyAnswers() {
        // Setup here ends with BILLING_UNAVAILABLE (code 3): the state is "unavailable" and the
        // feature is unsupported, yet the client object still reports clientReady true.
        val status = JSONObject(bridge.getBillingStatus())
        assertEquals(listOf<Any>("unavailable", 3, false, true),
            listOf(status["state"], status["responseCode"], status["supported"], status["clientReady"]))
        assertFalse(bridge.isBillingSupported())
        // Nothing bought or offered: every answer is empty.
        assertEquals(listOf<Any>(false, false, "[]", "[]", "{}", "[]"), listOf(bridge.isProductPurchased("a"),
            bridge.isProductSubscribed("s"), bridge.getAllPurchases(), bridge.restorePurchases(),
            bridge.getProductDetails("a"), bridge.getAllAvailableProducts()))
    }

    @Test
    fun productQueriesReachTheirAnswers() {
        // Lists that do not parse: reported at once.
        bridge.queryProducts("a"); bridge.querySubscriptions("[1"); bridge.queryItems("[]", "{")
        assertEquals(3, page.calls("log").count { it.contains("Error parsing ") })
        // Two empty lists are answered synchronously with an empty onItemsQueried, with no
        // waiting.
        bridge.queryItems("[]", "[]")
        assertEquals(listOf(pay("onItemsQueried", "[]")), page.calls("onItemsQueried"))
        // Play cannot answer here, yet each query reaches the page.
        page.scripts.clear()
        bridge.queryProducts("[\"a\"]"); bridge.querySubscriptions("[\"s\"]"); bridge.queryItems("[\"a\"]", "[\"s\"]")
        // Waits for all three answers: both query failures are logged, and the combined query
        // still ends with an empty onItemsQueried.
        page.await { s ->
            s.any { it.contains("Failed to query products: ") } && s.any { it.contains("Failed to query subscriptions: ") } &&
                pay("onItemsQueried", "[]") in s
        }
        // Failed queries leave both product flows empty.
        assertEquals("[]", bridge.getAllAvailableProducts())
    }

    @Test
    fun purchaseProductAnswersThePage() {
        // Nothing has been offered yet, so the purchase stops at the product lookup.
        bridge.purchaseProduct("a")
        refused("a", "Product not found: a\")")
        offerProduct("a")
        val a = JSONObject(bridge.getProductDetails("a"))
        assertEquals(listOf("Ta", "$1"), listOf(a["title"], a["price"]))
        // Only this product has been offered, so it is entry 0, and its "inapp" type is reported
        // as "one_time".
        assertEquals("one_time", JSONArray(bridge.getAllAvailableProducts()).getJSONObject(0)["type"])
        bridge.purchaseProduct("a", "user-7")
        refused("a", launchFailed)
        // The test hands the purchase over as Play would: BillingManager and the bridge's callback both tell the page.
        manager.onPurchasesUpdated(ok, mutableListOf(purchase("a", "o1")))
        // Two scripts arrive in this order: the manager's pay-form call with JSON-quoted strings,
        // then the bridge's own call with single-quoted arguments.
        assertEquals(
            listOf(pay("onPurchaseSuccess", "a", "one_time", "o1", "tok-o1"),
                "window.PAYMENTS.onPurchaseSuccess('a', 'one_time', 'o1', 'tok-o1')"),
            page.calls("onPurchaseSuccess")
        )
        // The product counts as purchased and not as subscribed, because it came from the in-app
        // list.
        assertEquals(listOf(true, false), listOf(bridge.isProductPurchased("a"), bridge.isProductSubscribed("a")))
        val bought = JSONArray(bridge.getAllPurchases()).getJSONObject(0)
        assertEquals(listOf<Any>("o1", false), listOf(bought["orderId"], bought["isSubscription"]))
        // Restoring returns exactly the stored purchase list as JSON.
        assertEquals(bridge.getAllPurchases(), bridge.restorePurchases())
    }

    @Test
    fun purchaseSubscriptionAnswersThePage() {
        offerSubscription("plain", withOffer = false)
        bridge.purchaseSubscription("plain", "user-7")
        // The subscription is known but has no offer token, so the purchase never reaches the
        // launch.
        refused("plain", "No offer available for subscription: plain\")")
        offerSubscription("s")
        val s = JSONObject(bridge.getProductDetails("s"))
        assertEquals(listOf("Ts", "$2", "P1M"), listOf(s["title"], s["price"], s["billingPeriod"]))
        // Index 1, because "plain" was offered first and stays at index 0.
        assertEquals("subscription", JSONArray(bridge.getAllAvailableProducts()).getJSONObject(1)["type"])
        bridge.purchaseSubscription("s")
        refused("s", launchFailed)
        manager.onPurchasesUpdated(ok, mutableListOf(purchase("s", "o2")))
        // Only the manager's line is checked here, and it is the first onPurchaseError-free
        // success script recorded.
        assertEquals(pay("onPurchaseSuccess", "s", "subscription", "o2", "tok-o2"), page.calls("onPurchaseSuccess").first())
        // This is the reverse of the product case: a known subscription counts as subscribed and
        // not as purchased.
        assertEquals(listOf(true, false), listOf(bridge.isProductSubscribed("s"), bridge.isProductPurchased("s")))
        assertTrue(JSONArray(bridge.getAllPurchases()).getJSONObject(0).getBoolean("isSubscription"))
    }

    @Test
    fun billingStateFollowsSetupResults() {
        // An OK setup makes billing available with code 0, and the status object is sent to the
        // page JSON-quoted as one string argument.
        manager.onBillingSetupFinished(ok)
        assertTrue(bridge.isBillingSupported())
        val available = JSONObject(bridge.getBillingStatus())
        assertEquals(listOf<Any>("available", 0), listOf(available["state"], available["responseCode"]))
        assertEquals(pay("onBillingStatusChanged", available.toString()), page.scripts.last())
        // Transient failures leave the state unknown while the client reconnects; others make it unavailable.
        for ((code, state) in listOf(-1 to "unknown", 2 to "unknown", 6 to "unknown", 12 to "unknown", 3 to "unavailable", 5 to "unavailable")) {
            page.scripts.clear()
            manager.onBillingSetupFinished(result(code, "m$code"))
            val status = JSONObject(bridge.getBillingStatus())
            assertEquals("code $code", listOf<Any>(state, code, "m$code", false), listOf(status["state"], status["responseCode"], status["message"], status["supported"]))
            // Each failure produces exactly two scripts, in order: the log line carrying the debug
            // message, then the new status.
            assertEquals(listOf(logged("Billing setup failed: m$code"), pay("onBillingStatusChanged", status.toString())), page.scripts)
        }
        // Once set up, the features are asked for off the main thread, and the page hears them.
        manager.onBillingSetupFinished(ok)
        // The status reaches the page as a quoted JSON string, so its inner quotes appear escaped
        // as \" around "subscriptions". Without Play the feature check answers false.
        page.await { s -> s.any { it.contains("onBillingStatusChanged") && it.contains("\\\"subscriptions\\\":false") } }
    }

    @Test
    fun purchaseUpdatesOtherThanPurchased() {
        // A pending purchase is only logged, never stored. Cancel and error with a null list are
        // logged too, the error with its debug message.
        manager.onPurchasesUpdated(ok, mutableListOf(purchase("a", "o1", state = 4)))
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        manager.onPurchasesUpdated(result(BillingResponseCode.ERROR, "boom"), null)
        assertEquals(
            listOf(logged("Purchase pending: a"), logged("Purchase canceled by user"), logged("Purchase error: boom")),
            page.scripts
        )
        assertEquals("[]", bridge.getAllPurchases())
        // The same order handed over twice is kept once.
        manager.onPurchasesUpdated(ok, mutableListOf(purchase("a", "o1")))
        manager.onPurchasesUpdated(ok, mutableListOf(purchase("a", "o1")))
        // The same order id and token handed over twice still gives a one-entry list.
        assertEquals(1, JSONArray(bridge.getAllPurchases()).length())
    }
}
