/*
 * Wraps a Play Billing client for a web-based app, turning connection events, product lookups and
 * purchases into JSON strings and calls on WebEngine. Construction registers with the process
 * lifecycle and opens the connection. A successful setup callback refreshes owned purchases and
 * starts a background feature check, and each ON_START either reconnects or refreshes again.
 * Product queries merge their results into the product and subscription StateFlows, which
 * purchaseProduct later searches, so an item must be queried before it can be bought. Purchase
 * updates are acknowledged, filed as one-time or subscription by matching against fetched
 * subscriptions, saved to SharedPreferences and reported through WebEngine and any per-product
 * PurchaseCallback.
 */
package app.zalrevel.android.Billing

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.zalrevel.android.Engine.WebEngine
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manager for Google Play Billing Library 8.0 (One-Time, Subscriptions, In-App Products).
 * 
 * Features:
 * - Connection with automatic service reconnection.
 * - Process lifecycle observation.
 * - JSON serialization of products and purchases for the web bridge.
 * - Supports One-Time and Subscription queries.
 */
@Suppress("unused")
class BillingManager(
    private val activity: Activity,
    private val webEngine: WebEngine
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Preference file and keys used by savePurchases, saveSubscriptions and loadSavedPurchases;
     * the three STATE values are the only strings billingState ever holds and are reported as the
     * "state" field of getBillingStatus.
     */
    companion object {
        private const val TAG = "BillingManager"
        private const val PREFS_NAME = "billing_prefs"
        private const val KEY_PURCHASES = "purchases"
        private const val KEY_SUBSCRIPTIONS = "subscriptions"

        /**
         * STATE_UNKNOWN is both the starting value and the value kept after a transient setup
         * failure, so a reader cannot tell "not yet connected" from "retrying" by state alone.
         */
        const val STATE_UNKNOWN = "unknown"
        const val STATE_AVAILABLE = "available"
        const val STATE_UNAVAILABLE = "unavailable"
    }

    // Coroutine scope on the main thread.
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Set in init and never cleared, not even by release(), so after construction it stays
     * non-null and keeps whatever connection state the library reports.
     */
    private var billingClient: BillingClient? = null

    @Volatile private var billingState: String = STATE_UNKNOWN
    /**
     * Null until the first setup callback, and getBillingStatus then reports it as JSON null
     * rather than a number.
     */
    @Volatile private var lastResponseCode: Int? = null
    /**
     * Debug text from the latest setup result; empty until the first callback.
     */
    @Volatile private var lastDebugMessage: String = ""
    /**
     * Feature-support flags from queryFeatureSupportAsync; null means not yet queried or dropped
     * on disconnect, and getBillingStatus then reports an empty object.
     */
    @Volatile private var cachedFeatures: JSONObject? = null
    /**
     * True only while handleBillingSetupFinished runs, so a setup callback arriving in the middle
     * of it is logged and dropped instead of nesting; it is a plain flag, not a lock.
     */
    @Volatile private var inSetupCallback = false
    /**
     * Claimed with compareAndSet before a feature query starts and released in the query's finally
     * block, so at most one feature query runs at a time.
     */
    private val featureQueryInFlight = AtomicBoolean(false)

    // --- MutableStateFlows for Observing ---
    private val _purchasesState = MutableStateFlow<List<Purchase>>(emptyList())
    /**
     * Active one-time purchases, replaced wholesale by queryPurchases and appended to by
     * addPurchase; isPurchased and getAllPurchases read it.
     */
    val purchasesState: StateFlow<List<Purchase>> = _purchasesState.asStateFlow()

    /**
     * Active subscriptions, replaced by queryPurchases and appended to by addSubscription;
     * isSubscribed and getAllPurchases read it.
     */
    private val _subscriptionsState = MutableStateFlow<List<Purchase>>(emptyList())
    val subscriptionsState: StateFlow<List<Purchase>> = _subscriptionsState.asStateFlow()

    /**
     * Every one-time ProductDetails fetched so far, merged by productId across queries;
     * purchaseProduct and getProductDetails look items up here before the subscription list.
     */
    private val _availableProducts = MutableStateFlow<List<ProductDetails>>(emptyList())
    val availableProducts: StateFlow<List<ProductDetails>> = _availableProducts.asStateFlow()

    /**
     * Fetched subscription details; besides lookups, isSubscription uses this list to classify
     * incoming purchases, so a purchase whose first product id is not listed here is treated as
     * one-time.
     */
    private val _availableSubscriptions = MutableStateFlow<List<ProductDetails>>(emptyList())
    val availableSubscriptions: StateFlow<List<ProductDetails>> = _availableSubscriptions.asStateFlow()

    /**
     * One PurchaseCallback per product id, stored by purchaseProduct and removed by
     * notifyPurchaseSuccess after onSuccess; a second purchaseProduct call for the same id
     * replaces the earlier callback.
     */
    private val purchaseCallbacks = mutableMapOf<String, PurchaseCallback>()

    /**
     * If the process is already started, addObserver delivers ON_START right away while
     * billingClient is still null, so onStart does nothing and the connection is opened by
     * initializeBillingClient on the next line.
     */
    init {
        // Registrar en ProcessLifecycleOwner
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initializeBillingClient()
    }

    /**
     * Initializes the Play Billing client.
     */
    private fun initializeBillingClient() {
        // Pending purchases are enabled for one-time products only, and automatic reconnection
        // lets the library restore a dropped service connection itself, which is why
        // onBillingServiceDisconnected does not reconnect. This object serves as both the
        // purchases listener and the connection-state listener.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()

        // The setup result arrives asynchronously in onBillingSetupFinished; until then isReady is
        // false and every query method returns early.
        billingClient?.startConnection(this)
    }

    /**
     * Called when the app process comes to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        // Each return to the foreground either retries a connection that is not ready or, when it
        // is ready, refreshes owned purchases so the StateFlows match the store again.
        billingClient?.let { client ->
            if (!client.isReady) {
                client.startConnection(this)
            } else {
                queryPurchases()
            }
        }
    }

    /**
     * Registered for ON_STOP but has no body; the connection stays open while the app is in the
     * background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        // Pause billing operations if needed
    }

    /**
     * The response code and message are recorded before the re-entrancy check, so even a dropped
     * nested callback updates what getBillingStatus reports.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        lastResponseCode = billingResult.responseCode
        lastDebugMessage = billingResult.debugMessage

        // Re-entrancy guard
        if (inSetupCallback) {
            Log.d(TAG, "Ignoring re-entrant billing setup callback (code ${billingResult.responseCode})")
            return
        }

        // Any throwable from the handler, including one from a WebEngine call, is logged instead
        // of propagating to the billing client, and finally always clears the flag so the next
        // setup callback is handled.
        inSetupCallback = true
        try {
            handleBillingSetupFinished(billingResult)
        } catch (e: Throwable) {
            Log.e(TAG, "Billing setup handling failed", e)
        } finally {
            inSetupCallback = false
        }
    }

    /**
     * On success the purchase lists are refreshed and feature flags queried; on failure
     * isTransientFailure picks the state, e.g. NETWORK_ERROR leaves "unknown" while
     * BILLING_UNAVAILABLE becomes "unavailable". Both paths end by pushing the status JSON to
     * WebEngine, so the web side hears about every handled setup result.
     */
    private fun handleBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingState = STATE_AVAILABLE
            Log.d(TAG, "Billing setup finished successfully")
            queryPurchases()
            queryAvailableProducts()
            // Feature check runs off the main thread
            queryFeatureSupportAsync()
        } else {
            // Transient failures (ServiceDisconnected, ServiceUnavailable, Error, NetworkError) keep state as
            // "unknown" during auto-reconnection; other errors set "unavailable".
            billingState = if (isTransientFailure(billingResult.responseCode)) STATE_UNKNOWN else STATE_UNAVAILABLE
            Log.e(TAG, "Billing setup failed (code ${billingResult.responseCode}): ${billingResult.debugMessage}")
            webEngine.log("Billing setup failed: ${billingResult.debugMessage}")
        }
        // On a fresh connection the features field is still empty here, because the feature
        // coroutine is only dispatched; the filled flags arrive in a second status notice from
        // queryFeatureSupportAsync.
        webEngine.onBillingStatusChanged(getBillingStatus())
    }

    /**
     * Returns true only when the billing client is ready AND the service was verified as available.
     * "unknown" state means the check is still in progress or transiently failed.
     */
    fun isBillingSupported(): Boolean {
        // Both checks are needed: billingState can still read "available" after the connection
        // drops, since onBillingServiceDisconnected does not change it, while isReady reflects the
        // live connection.
        return billingState == STATE_AVAILABLE && billingClient?.isReady == true
    }

    /**
     * Returns a JSON snapshot of the current Play Billing state for the JS bridge.
     * Includes the responseCode and cached feature flags once that check completes.
     */
    fun getBillingStatus(): String {
        // Snapshot billingClient once to avoid check-then-use races
        val client = billingClient
        // Example: before any setup the snapshot has supported false, state "unknown",
        // responseCode null, an empty message and empty features; billingLibraryVersion is a fixed
        // string, not read from the library.
        return JSONObject().apply {
            put("supported", isBillingSupported())
            put("state", billingState)
            put("clientReady", client?.isReady == true)
            put("billingLibraryVersion", "8.0.0")
            put("deviceSdkInt", Build.VERSION.SDK_INT)
            // JSONObject.NULL is needed because org.json's put with a null value removes the key
            // instead of writing null.
            put("responseCode", lastResponseCode ?: JSONObject.NULL)
            put("message", lastDebugMessage)
            put("features", cachedFeatures ?: JSONObject())
        }.toString()
    }

    /**
     * Queries feature support off the main thread.
     * Skipped while a result is cached or a query is in flight; notifies the web engine on success.
     */
    private fun queryFeatureSupportAsync() {
        // Returns early when flags are already cached; otherwise compareAndSet claims the
        // in-flight flag, so a second caller during a running query also returns without
        // launching.
        if (cachedFeatures != null || !featureQueryInFlight.compareAndSet(false, true)) return
        // Launched on the main dispatcher so the final assignment and the WebEngine call happen on
        // the main thread, while the blocking isFeatureSupported calls run on the IO dispatcher.
        coroutineScope.launch {
            val features = withContext(Dispatchers.IO) {
                try {
                    val client = billingClient
                    // If the connection dropped before this ran, the result is null and nothing is
                    // cached, leaving the next successful setup free to try again.
                    if (client?.isReady != true) return@withContext null
                    // Each key becomes a boolean that is true only when isFeatureSupported answers
                    // OK; any other code, such as FEATURE_NOT_SUPPORTED, gives false.
                    val map = mapOf(
                        "subscriptions" to BillingClient.FeatureType.SUBSCRIPTIONS,
                        "subscriptionsUpdate" to BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE,
                        "productDetails" to BillingClient.FeatureType.PRODUCT_DETAILS,
                        "inAppMessaging" to BillingClient.FeatureType.IN_APP_MESSAGING,
                        "billingConfig" to BillingClient.FeatureType.BILLING_CONFIG
                    )
                    JSONObject().apply {
                        map.forEach { (key, type) ->
                            put(key, client.isFeatureSupported(type).responseCode == BillingClient.BillingResponseCode.OK)
                        }
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "Feature support query failed", e)
                    null
                } finally {
                    // Released inside the IO block whether the query succeeded, returned null or
                    // threw, so a failed query never blocks later ones.
                    featureQueryInFlight.set(false)
                }
            } ?: return@launch

            // Reached only with a non-null result; storing it before building the status makes the
            // pushed JSON include the new flags.
            cachedFeatures = features
            webEngine.onBillingStatusChanged(getBillingStatus())
        }
    }

    /**
     * billingState and the StateFlows are left unchanged here, so status readers see the drop only
     * through clientReady and isBillingSupported.
     */
    override fun onBillingServiceDisconnected() {
        // AutoServiceReconnection is enabled, so we don't call startConnection() here.
        
        // Reset cached features so they are re-queried after the next connection success.
        cachedFeatures = null
        Log.d(TAG, "Billing service disconnected, awaiting automatic reconnection")
        webEngine.log("Billing service disconnected")
    }

    /**
     * OK with a list goes to handlePurchases; OK with a null list falls through to the error
     * branch, as do all codes other than USER_CANCELED. Neither the cancel nor the error branch
     * calls the stored PurchaseCallback, so its entry stays in purchaseCallbacks.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User canceled the purchase")
            webEngine.log("Purchase canceled by user")
        } else {
            Log.e(TAG, "Purchase error: ${billingResult.debugMessage}")
            webEngine.log("Purchase error: ${billingResult.debugMessage}")
        }
    }

    /**
     * Only PURCHASED entries are acknowledged, filed and reported; PENDING ones are just logged,
     * and any other state is ignored. After the loop a full queryPurchases replaces both lists
     * from the store, overwriting what addPurchase and addSubscription just appended.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Acknowledgement is started asynchronously and not awaited, so the purchase is
                // filed and reported below with isAcknowledged still false.
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase)
                }

                // Determine if it's a subscription or one-time product
                val productId = purchase.products.firstOrNull()
                if (productId != null && isSubscription(productId)) {
                    addSubscription(purchase)
                    notifyPurchaseSuccess(purchase, "subscription")
                } else {
                    addPurchase(purchase)
                    notifyPurchaseSuccess(purchase, "one_time")
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "Purchase pending: ${purchase.products}")
                webEngine.log("Purchase pending: ${purchase.products.joinToString()}")
            }
        }
        queryPurchases() // Refresh purchase state
    }

    /**
     * Sends the purchase token for acknowledgement; the outcome is only logged, with successes
     * also forwarded to WebEngine.log, and no caller waits on it.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
            
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase acknowledged: ${purchase.products}")
                webEngine.log("Purchase acknowledged: ${purchase.products.joinToString()}")
            } else {
                Log.e(TAG, "Failed to acknowledge purchase: ${result.debugMessage}")
            }
        }
    }

    /** Surface products Play could not fetch (invalid IDs, not published, etc.). */
    private fun logUnfetched(queryResult: QueryProductDetailsResult) {
        // For example, querying ids "a" and "b" where only "a" exists yields a line like "b
        // (status <code>)" in both the Android log and WebEngine.log; an empty unfetched list logs
        // nothing.
        val unfetched = queryResult.unfetchedProductList
        if (unfetched.isEmpty()) return
        val detail = unfetched.joinToString { "${it.productId} (status ${it.statusCode})" }
        Log.w(TAG, "Unfetched products: $detail")
        webEngine.log("Unfetched products: $detail")
    }

    /**
     * Linear scan over fetched subscription details, so the answer depends on which subscription
     * ids have been queried in this process.
     */
    private fun isSubscription(productId: String): Boolean {
        return _availableSubscriptions.value.any { it.productId == productId }
    }

    /**
     * Queries existing one-time and subscription purchases.
     */
    fun queryPurchases() {
        // The two store queries run independently and may complete in either order; each replaces
        // its own list only on OK, so a failed query keeps the previous list rather than clearing
        // it.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                return
            }

            // One-time purchases
            val inappParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            client.queryPurchasesAsync(inappParams) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only PURCHASED entries count as active; PENDING ones are left out of both
                    // the flow and the saved copy.
                    val activePurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    _purchasesState.value = activePurchases
                    savePurchases(activePurchases)
                    Log.d(TAG, "Found ${activePurchases.size} active purchases")
                }
            }

            // Subscriptions
            val subsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            client.queryPurchasesAsync(subsParams) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val activeSubs = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    _subscriptionsState.value = activeSubs
                    saveSubscriptions(activeSubs)
                    Log.d(TAG, "Found ${activeSubs.size} active subscriptions")
                }
            }
        }
    }

    /**
     * Refreshes the purchase state.
     */
    fun queryAvailableProducts() {
        // Only triggers queryPurchases; no product details are fetched here, so the
        // available-product flows fill only through the ById methods and queryItems.
        queryPurchases() // Ensure we have purchase info
    }

    /**
     * Queries specific product details by IDs and calls back to web engine.
     * Updates the internal _availableProducts StateFlow.
     */
    fun queryProductsByIds(productIds: List<String>, subscriptionIds: List<String> = emptyList()) {
        // With a null client the call does nothing at all. One-time ids are queried here and
        // subscription ids are handed to querySubscriptionsByIds, each with its own callback, so
        // onProductsQueried and onSubscriptionsQueried can reach the web side in either order.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }

            // An empty one-time list skips the query, and no onProductsQueried call is made for
            // it.
            if (productIds.isNotEmpty()) {
                val productList = productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }

                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

                client.queryProductDetailsAsync(queryParams) { result, queryResult ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        val productDetails = queryResult.productDetailsList
                        logUnfetched(queryResult)
                        
                        // Update internal StateFlow to include new products
                        val currentList = _availableProducts.value.toMutableList()
                        // New details are appended after the old ones and distinctBy keeps the
                        // first seen, so an id fetched before keeps its earlier ProductDetails;
                        // e.g. old [A1] plus new [A2, B] gives [A1, B].
                        currentList.addAll(productDetails)
                        _availableProducts.value = currentList.distinctBy { it.productId }

                        Log.d(TAG, "Found ${productDetails.size} available products")
                        webEngine.log("Found ${productDetails.size} available products")
                        // Only the count reaches WebEngine here; the details themselves must be
                        // read back through getAllAvailableProducts or getProductDetails.
                        webEngine.onProductsQueried(productDetails.size)
                    } else {
                        Log.e(TAG, "Failed to query products: ${result.debugMessage}")
                        webEngine.log("Failed to query products: ${result.debugMessage}")
                    }
                }
            }

            if (subscriptionIds.isNotEmpty()) {
                querySubscriptionsByIds(subscriptionIds)
            }
        }
    }

    /**
     * Queries specific subscription details by IDs and calls back to web engine.
     * Updates the internal _availableSubscriptions StateFlow.
     */
    fun querySubscriptionsByIds(subscriptionIds: List<String>) {
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }

            // Checked again because this method is public and can be called directly; with an
            // empty list nothing is queried and nothing is sent to WebEngine.
            if (subscriptionIds.isNotEmpty()) {
                val subscriptionList = subscriptionIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }

                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subscriptionList)
                    .build()

                client.queryProductDetailsAsync(queryParams) { result, queryResult ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        val productDetails = queryResult.productDetailsList
                        logUnfetched(queryResult)
                        
                        // Update internal StateFlow to include new subscriptions
                        val currentList = _availableSubscriptions.value.toMutableList()
                        currentList.addAll(productDetails)
                        // Same keep-first merge as for one-time products, so a re-queried
                        // subscription keeps its earlier offer data in the flow, while the JSON
                        // below is built from the fresh details.
                        _availableSubscriptions.value = currentList.distinctBy { it.productId }

                        Log.d(TAG, "Found ${productDetails.size} available subscriptions")
                        webEngine.log("Found ${productDetails.size} available subscriptions")
                        
                        // Serialize to JSON and call back to web engine
                        val jsonString = subscriptionsToJsonString(productDetails)
                        webEngine.onSubscriptionsQueried(jsonString)
                    } else {
                        Log.e(TAG, "Failed to query subscriptions: ${result.debugMessage}")
                        webEngine.log("Failed to query subscriptions: ${result.debugMessage}")
                    }
                }
            }
        }
    }

    /**
     * Converts a list of subscription ProductDetails to JSON string.
     * Facilitates serialization for the web bridge.
     */
    private fun subscriptionsToJsonString(subscriptions: List<ProductDetails>): String {
        // Price fields come from the first pricing phase of the first offer only; a subscription
        // with no offers or phases still appears, with just its id, title, description and type.
        val jsonArray = JSONArray()
        for (sub in subscriptions) {
            val productObj = JSONObject()
            productObj.put("productId", sub.productId)
            productObj.put("title", sub.title)
            productObj.put("description", sub.description)
            productObj.put("type", "subscription")
            
            // Subscription offer details
            sub.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { phase ->
                    productObj.put("price", phase.formattedPrice)
                    // Micros are the price times one million, e.g. a formattedPrice of 4.99 comes
                    // with priceAmountMicros 4990000.
                    productObj.put("priceAmountMicros", phase.priceAmountMicros)
                    productObj.put("priceCurrencyCode", phase.priceCurrencyCode)
                    // billingPeriod is an ISO 8601 duration string such as "P1M" for one month or
                    // "P1Y" for one year.
                    productObj.put("billingPeriod", phase.billingPeriod)
                }
            }
            jsonArray.put(productObj)
        }
        return jsonArray.toString()
    }

    /**
     * Converts a list of ProductDetails to JSON string.
     * For one-time products (inapp).
     */
    private fun productsToJsonString(products: List<ProductDetails>): String {
        // Same shape as the subscription serializer but priced from oneTimePurchaseOfferDetails
        // and without billingPeriod; a product lacking those details keeps only id, title,
        // description and type.
        val jsonArray = JSONArray()
        for (product in products) {
            val productObj = JSONObject()
            productObj.put("productId", product.productId)
            productObj.put("title", product.title)
            productObj.put("description", product.description)
            productObj.put("type", "one_time")
            
            // One-time purchase offer details
            product.oneTimePurchaseOfferDetails?.let { offer ->
                productObj.put("price", offer.formattedPrice)
                productObj.put("priceAmountMicros", offer.priceAmountMicros)
                productObj.put("priceCurrencyCode", offer.priceCurrencyCode)
            }
            jsonArray.put(productObj)
        }
        return jsonArray.toString()
    }

    /**
     * Converts a list of products (inapp) + subscriptions (subs) to JSON string.
     * Generic method to generate JSON for mixed item types.
     */
    private fun itemsToJsonString(products: List<ProductDetails>, subscriptions: List<ProductDetails>): String {
        // One-time items come first in the array, then subscriptions, each in the order the store
        // returned them; each element matches what productsToJsonString or
        // subscriptionsToJsonString would produce for it.
        val jsonArray = JSONArray()
        
        // Add one-time products
        for (product in products) {
            val productObj = JSONObject()
            productObj.put("productId", product.productId)
            productObj.put("title", product.title)
            productObj.put("description", product.description)
            productObj.put("type", "one_time")
            
            product.oneTimePurchaseOfferDetails?.let { offer ->
                productObj.put("price", offer.formattedPrice)
                productObj.put("priceAmountMicros", offer.priceAmountMicros)
                productObj.put("priceCurrencyCode", offer.priceCurrencyCode)
            }
            jsonArray.put(productObj)
        }
        
        // Add subscriptions
        for (sub in subscriptions) {
            val subObj = JSONObject()
            subObj.put("productId", sub.productId)
            subObj.put("title", sub.title)
            subObj.put("description", sub.description)
            subObj.put("type", "subscription")
            
            sub.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { phase ->
                    subObj.put("price", phase.formattedPrice)
                    subObj.put("priceAmountMicros", phase.priceAmountMicros)
                    subObj.put("priceCurrencyCode", phase.priceCurrencyCode)
                    subObj.put("billingPeriod", phase.billingPeriod)
                }
            }
            jsonArray.put(subObj)
        }
        
        return jsonArray.toString()
    }

    /**
     * Queries both products and subscriptions in parallel.
     * Notifies web engine with complete JSON array of available items.
     */
    fun queryItems(productIds: List<String>, subscriptionIds: List<String>) {
        // A failed half still counts toward completion, so one onItemsQueried call follows once
        // both answers are in, carrying whatever half succeeded; e.g. products OK with two items
        // and subscriptions failing gives a two-element array.
        billingClient?.let { client ->
            if (!client.isReady) {
                Log.e(TAG, "Billing client is not ready")
                webEngine.log("Billing client is not ready")
                return
            }

            val allProducts = mutableListOf<ProductDetails>()
            val allSubscriptions = mutableListOf<ProductDetails>()
            
            // Track remaining queries to know when all are done
            var pendingQueries = 0
            // Counts the callbacks that must arrive; with both lists empty it stays zero and the
            // web side gets "[]" at once without any store query.
            if (productIds.isNotEmpty()) pendingQueries++
            if (subscriptionIds.isNotEmpty()) pendingQueries++
            if (pendingQueries == 0) {
                webEngine.onItemsQueried("[]")
                return
            }
            // The two answers may come at once on two of the client's threads.
            val remainingQueries = AtomicInteger(pendingQueries)

            // Helper function to check if all queries are done
            fun checkAndNotify() {
                // Only the decrement that reaches zero publishes, e.g. with two queries the first
                // callback takes the count from 2 to 1 and returns, the second takes it to 0 and
                // merges and sends both lists.
                if (remainingQueries.decrementAndGet() <= 0) {
                    // Old entries come first here too, so distinctBy keeps previously fetched
                    // details for repeated ids, while the JSON sent below uses only this call's
                    // results.
                    _availableProducts.value = (_availableProducts.value + allProducts).distinctBy { it.productId }
                    _availableSubscriptions.value = (_availableSubscriptions.value + allSubscriptions).distinctBy { it.productId }
                    
                    val jsonString = itemsToJsonString(allProducts, allSubscriptions)
                    webEngine.onItemsQueried(jsonString)
                    
                    Log.d(TAG, "Queried ${allProducts.size} products and ${allSubscriptions.size} subscriptions")
                }
            }

            // Query one-time products
            if (productIds.isNotEmpty()) {
                val productList = productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }

                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

                client.queryProductDetailsAsync(queryParams) { result, queryResult ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        logUnfetched(queryResult)
                        // Each callback appends only to its own list, so the product and
                        // subscription answers never write to the same list.
                        allProducts.addAll(queryResult.productDetailsList)
                        Log.d(TAG, "Found ${queryResult.productDetailsList.size} products")
                    } else {
                        Log.e(TAG, "Failed to query products: ${result.debugMessage}")
                    }
                    // Called on both success and failure so the counter reaches zero once both
                    // answers are in.
                    checkAndNotify()
                }
            }

            // Query subscriptions
            if (subscriptionIds.isNotEmpty()) {
                val subscriptionList = subscriptionIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }

                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(subscriptionList)
                    .build()

                client.queryProductDetailsAsync(queryParams) { result, queryResult ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        logUnfetched(queryResult)
                        allSubscriptions.addAll(queryResult.productDetailsList)
                        Log.d(TAG, "Found ${queryResult.productDetailsList.size} subscriptions")
                    } else {
                        Log.e(TAG, "Failed to query subscriptions: ${result.debugMessage}")
                    }
                    checkAndNotify()
                }
            }
        } ?: run {
            // A null client is only logged; unlike the empty-input case, onItemsQueried is not
            // called.
            webEngine.log("Billing client is null")
        }
    }

    /**
     * Starts a purchase flow for a one-time product or a subscription.
     */
    fun purchaseProduct(productId: String, obfuscatedUserId: String? = null, callback: PurchaseCallback? = null) {
        // Only details already in the fetched flows can be bought: the id is looked up among
        // one-time products first, then subscriptions, and an unknown id fails through the
        // callback without reaching the store. A successful launch only opens the flow; the
        // outcome arrives later through onPurchasesUpdated.
        billingClient?.let { client ->
            if (!client.isReady) {
                callback?.onError("Billing client is not ready")
                return
            }

            // Find the product details
            var productDetails = _availableProducts.value.find { it.productId == productId }
            if (productDetails == null) {
                productDetails = _availableSubscriptions.value.find { it.productId == productId }
            }

            if (productDetails == null) {
                callback?.onError("Product not found: $productId")
                webEngine.log("Product not found: $productId")
                return
            }

            // Store callback
            if (callback != null) {
                // Keyed by product id so notifyPurchaseSuccess can find it when the matching
                // purchase arrives.
                purchaseCallbacks[productId] = callback
            }

            // Build billing flow params
            val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)

            // For subscriptions, we need to specify the offer
            if (productDetails.productType == BillingClient.ProductType.SUBS) {
                // Subscriptions need an offer token, and the first offer in the list is used, so
                // the plan offered is whichever one the store lists first.
                val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                if (offerToken == null) {
                    val errorMsg = "No offer available for subscription: $productId"
                    callback?.onError(errorMsg)
                    webEngine.log(errorMsg)
                    return
                }
                productDetailsParamsBuilder.setOfferToken(offerToken)
            }

            val productDetailsParamsList = listOf(productDetailsParamsBuilder.build())

            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)

            // Add obfuscated user ID if provided
            if (obfuscatedUserId != null) {
                // Passed through to the store unchanged; a null id leaves the field unset.
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedUserId)
            }

            val billingFlowParams = billingFlowParamsBuilder.build()

            // Launch billing flow on UI thread
            activity.runOnUiThread {
                // launchBillingFlow must run on the UI thread, hence the runOnUiThread wrapper; an
                // OK here means only that the flow was shown.
                val billingResult = client.launchBillingFlow(activity, billingFlowParams)
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val errorMsg = "Failed to launch billing flow: ${billingResult.debugMessage}"
                    callback?.onError(errorMsg)
                    webEngine.log(errorMsg)
                }
            }
        } ?: run {
            // Reached only when billingClient is null; WebEngine is not told in this case.
            callback?.onError("Billing client is null")
        }
    }

    /**
     * Starts a purchase flow for a subscription.
     */
    fun purchaseSubscription(productId: String, obfuscatedUserId: String? = null, callback: PurchaseCallback? = null) {
        // Same as purchaseProduct but for subscriptions
        purchaseProduct(productId, obfuscatedUserId, callback)
    }

    /**
     * Checks if a one-time product has been purchased.
     */
    fun isPurchased(productId: String): Boolean {
        // Matches any purchase listing the id among its products, not only the first, so a
        // multi-product purchase counts for each of its ids.
        return _purchasesState.value.any { it.products.contains(productId) }
    }

    /**
     * Checks if a subscription is active.
     */
    fun isSubscribed(productId: String): Boolean {
        // Reads only the cached list and does not query the store, so the answer changes only
        // after queryPurchases or addSubscription update it.
        return _subscriptionsState.value.any { it.products.contains(productId) }
    }

    /**
     * Gets all active purchases (one-time and subscriptions) as JSON.
     */
    fun getAllPurchases(): String {
        // One-time purchases come first, then subscriptions; isSubscription is recomputed from
        // fetched subscription details rather than taken from the list the purchase came from.
        val allPurchases = _purchasesState.value + _subscriptionsState.value
        val jsonArray = JSONArray()
        for (purchase in allPurchases) {
            val purchaseObj = JSONObject()
            purchaseObj.put("orderId", purchase.orderId)
            purchaseObj.put("packageName", purchase.packageName)
            purchaseObj.put("purchaseTime", purchase.purchaseTime)
            purchaseObj.put("purchaseToken", purchase.purchaseToken)
            purchaseObj.put("signature", purchase.signature)
            purchaseObj.put("isAcknowledged", purchase.isAcknowledged)
            purchaseObj.put("isAutoRenewing", purchase.isAutoRenewing)
            // purchaseState is the library's integer constant, not a name.
            purchaseObj.put("purchaseState", purchase.purchaseState)
            purchaseObj.put("products", JSONArray(purchase.products))
            purchaseObj.put("isSubscription", purchase.products.firstOrNull()?.let { isSubscription(it) } ?: false)
            jsonArray.put(purchaseObj)
        }
        return jsonArray.toString()
    }

    /**
     * Gets all available products (one-time and subscriptions) as JSON.
     */
    fun getAllAvailableProducts(): String {
        // Built from the merged flows, so it covers every product fetched in this process, not
        // just the latest query; the type field comes from productType, and subscription prices
        // use the first-offer, first-phase rule.
        val allProducts = _availableProducts.value + _availableSubscriptions.value
        val jsonArray = JSONArray()
        for (product in allProducts) {
            val productObj = JSONObject()
            productObj.put("productId", product.productId)
            productObj.put("title", product.title)
            productObj.put("description", product.description)
            productObj.put("type", if (product.productType == BillingClient.ProductType.SUBS) "subscription" else "one_time")
            
            if (product.productType == BillingClient.ProductType.INAPP) {
                product.oneTimePurchaseOfferDetails?.let { offer ->
                    productObj.put("price", offer.formattedPrice)
                    productObj.put("priceAmountMicros", offer.priceAmountMicros)
                    productObj.put("priceCurrencyCode", offer.priceCurrencyCode)
                }
            } else if (product.productType == BillingClient.ProductType.SUBS) {
                product.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                    offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { phase ->
                        productObj.put("price", phase.formattedPrice)
                        productObj.put("priceAmountMicros", phase.priceAmountMicros)
                        productObj.put("priceCurrencyCode", phase.priceCurrencyCode)
                        productObj.put("billingPeriod", phase.billingPeriod)
                    }
                }
            }
            jsonArray.put(productObj)
        }
        return jsonArray.toString()
    }

    /**
     * Gets product details for a specific product ID.
     */
    fun getProductDetails(productId: String): String? {
        // Same lookup order as purchaseProduct, returning null for an id never fetched; unlike the
        // list serializers, the object carries no type field.
        var productDetails = _availableProducts.value.find { it.productId == productId }
        if (productDetails == null) {
            productDetails = _availableSubscriptions.value.find { it.productId == productId }
        }

        return productDetails?.let {
            val productObj = JSONObject()
            productObj.put("productId", it.productId)
            productObj.put("title", it.title)
            productObj.put("description", it.description)
            
            if (it.productType == BillingClient.ProductType.INAPP) {
                it.oneTimePurchaseOfferDetails?.let { offer ->
                    productObj.put("price", offer.formattedPrice)
                    productObj.put("priceAmountMicros", offer.priceAmountMicros)
                    productObj.put("priceCurrencyCode", offer.priceCurrencyCode)
                }
            } else if (it.productType == BillingClient.ProductType.SUBS) {
                it.subscriptionOfferDetails?.firstOrNull()?.let { offer ->
                    offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.let { phase ->
                        productObj.put("price", phase.formattedPrice)
                        productObj.put("priceAmountMicros", phase.priceAmountMicros)
                        productObj.put("priceCurrencyCode", phase.priceCurrencyCode)
                        productObj.put("billingPeriod", phase.billingPeriod)
                    }
                }
            }
            productObj.toString()
        }
    }

    /**
     * Starts a purchase refresh and returns the currently known purchases.
     */
    fun restorePurchases(): String {
        // queryPurchases only starts the asynchronous store queries, so the JSON returned here is
        // the list known before this call; the refreshed lists land in the StateFlows later.
        queryPurchases()
        return getAllPurchases()
    }

    /**
     * Only the first product id is used for both the WebEngine call and the callback lookup, and a
     * purchase with no products notifies nothing. The entry is removed after onSuccess, so a
     * stored callback fires at most once.
     */
    private fun notifyPurchaseSuccess(purchase: Purchase, type: String) {
        purchase.products.firstOrNull()?.let { productId ->
            webEngine.onPurchaseSuccess(productId, type, purchase.orderId, purchase.purchaseToken)
            
            // Call the purchase callback if exists
            purchaseCallbacks[productId]?.onSuccess(purchase)
            purchaseCallbacks.remove(productId)
        }
    }
    
    /**
     * Deduplicates by orderId, so a purchase already listed leaves both the flow and the saved
     * copy untouched.
     */
    private fun addPurchase(purchase: Purchase) {
        val currentList = _purchasesState.value.toMutableList()
        if (currentList.none { it.orderId == purchase.orderId }) {
            currentList.add(purchase)
            _purchasesState.value = currentList
            savePurchases(currentList)
        }
    }
    
    /**
     * Same orderId check as addPurchase, writing to the subscription flow and KEY_SUBSCRIPTIONS.
     */
    private fun addSubscription(purchase: Purchase) {
        val currentList = _subscriptionsState.value.toMutableList()
        if (currentList.none { it.orderId == purchase.orderId }) {
            currentList.add(purchase)
            _subscriptionsState.value = currentList
            saveSubscriptions(currentList)
        }
    }
    
    /**
     * Overwrites the whole saved array each time; entries hold ids, token, time and state flags
     * but not the signature, and apply() writes in the background.
     */
    private fun savePurchases(purchases: List<Purchase>) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        for (purchase in purchases) {
            val obj = JSONObject()
            obj.put("orderId", purchase.orderId)
            obj.put("purchaseToken", purchase.purchaseToken)
            obj.put("products", JSONArray(purchase.products))
            obj.put("purchaseTime", purchase.purchaseTime)
            obj.put("isAcknowledged", purchase.isAcknowledged)
            obj.put("isAutoRenewing", purchase.isAutoRenewing)
            obj.put("purchaseState", purchase.purchaseState)
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_PURCHASES, jsonArray.toString()).apply()
    }
    
    /**
     * Same format as savePurchases, stored under KEY_SUBSCRIPTIONS.
     */
    private fun saveSubscriptions(subscriptions: List<Purchase>) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        for (sub in subscriptions) {
            val obj = JSONObject()
            obj.put("orderId", sub.orderId)
            obj.put("purchaseToken", sub.purchaseToken)
            obj.put("products", JSONArray(sub.products))
            obj.put("purchaseTime", sub.purchaseTime)
            obj.put("isAcknowledged", sub.isAcknowledged)
            obj.put("isAutoRenewing", sub.isAutoRenewing)
            obj.put("purchaseState", sub.purchaseState)
            jsonArray.put(obj)
        }
        prefs.edit().putString(KEY_SUBSCRIPTIONS, jsonArray.toString()).apply()
    }
    
    /**
     * Reads the saved purchases from SharedPreferences; the values are not used.
     */
    fun loadSavedPurchases() {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both reads default to "[]" when nothing has been saved yet.
        val purchasesJson = prefs.getString(KEY_PURCHASES, "[]")
        val subscriptionsJson = prefs.getString(KEY_SUBSCRIPTIONS, "[]")
        
        // Note: These are saved for restoration purposes only.
        // Real purchases are queried from the Play Store.
    }

    /**
     * Releases resources, removes lifecycle observer, and ends the billing connection.
     */
    fun release() {
        // Ends the connection but keeps the client object, so isReady turns false and query
        // methods return early; with the observer removed, later ON_START events no longer
        // reconnect it.
        billingClient?.endConnection()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    /** Transient setup failures where automatic reconnection should be allowed to retry. */
    private fun isTransientFailure(responseCode: Int): Boolean =
        responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
            responseCode == BillingClient.BillingResponseCode.ERROR ||
            responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR

    /**
     * Callback interface for purchase results.
     */
    interface PurchaseCallback {
        /**
         * Called from notifyPurchaseSuccess for the purchase's first product id.
         */
        fun onSuccess(purchase: Purchase)
        /**
         * Called by purchaseProduct for a client that is not ready or null, an unknown product, a
         * subscription without an offer, or a failed flow launch; errors and cancellations
         * arriving later through onPurchasesUpdated do not reach it.
         */
        fun onError(error: String)
    }
}
