package app.zalrevel.android.Billing

import android.app.Activity
import android.os.SystemClock
import android.util.Log

import app.zalrevel.android.Engine.WebEngine

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

import org.json.JSONArray

/**
 * Amazon in-app purchasing. Results are reported to the web side through
 * [WebEngine].
 */
class AmazonBillingManager(
    private val activity: Activity,
    private val webEngine: WebEngine
) : PurchasingListener {

    // The user id and marketplace can arrive in different responses. Both are
    // collected here and sent together with every payment and user-data
    // response.
    @Volatile private var amazonUserId: String = ""
    @Volatile private var amazonMarketplace: String = ""

    private fun rememberUser(userId: String?, marketplace: String?) {
        // Null or empty values never overwrite a known id or marketplace, so a later partial
        // response keeps the earlier values.
        if (!userId.isNullOrEmpty()) amazonUserId = userId
        if (!marketplace.isNullOrEmpty()) amazonMarketplace = marketplace
    }

    init {
        // Register for IAP callbacks, opt in to pending purchases and request
        // the user data.
        PurchasingService.registerListener(activity.applicationContext, this)
        PurchasingService.enablePendingPurchases()
        PurchasingService.getUserData()
    }

    /** Requests the Amazon user data again. */
    fun onResume() {
        PurchasingService.getUserData()
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
            rememberUser(response.userData?.userId, response.userData?.marketplace)
            Log.i(TAG, "User data received (marketplace=${amazonMarketplace})")
        } else {
            Log.i(TAG, "UserData failed: ${response.requestStatus}")
        }
        // This is reported even on failure, with the last known values, which may still be empty.
        webEngine.sendUserDataResponse(
            response.requestStatus.toString(),
            amazonUserId,
            amazonMarketplace
        )
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        if (response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            response.productData.values.forEach { product ->
                Log.i(TAG, "Product: ${product.title} - ${product.price}")
                // One call per product. Unavailable SKUs are only logged and never reach the web
                // side.
                webEngine.sendProductData(product.sku, product.title, product.price)
            }
            if (response.unavailableSkus.isNotEmpty()) {
                Log.i(TAG, "Unavailable SKUs: ${response.unavailableSkus}")
            }
        } else {
            Log.i(TAG, "ProductData failed: ${response.requestStatus}")
        }
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        Log.i(TAG, "onPurchaseResponse: ${response.requestStatus}")
        rememberUser(response.userData?.userId, response.userData?.marketplace)
        // Any answer ends a purchase whose UI never opened.
        purchaseAnsweredWithoutWindow()
        when (response.requestStatus) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                // A successful response without a receipt is reported but not fulfilled.
                response.receipt?.let { receipt ->
                    Log.i(TAG, "Purchased: ${receipt.sku}")
                    PurchasingService.notifyFulfillment(
                        receipt.receiptId,
                        FulfillmentResult.FULFILLED
                    )
                }
            }
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED ->
                Log.i(TAG, "Item already purchased")
            PurchaseResponse.RequestStatus.INVALID_SKU ->
                Log.i(TAG, "Invalid SKU")
            PurchaseResponse.RequestStatus.FAILED ->
                Log.i(TAG, "Purchase failed")
            PurchaseResponse.RequestStatus.PENDING ->
                Log.i(TAG, "Purchase pending")
            PurchaseResponse.RequestStatus.NOT_SUPPORTED ->
                Log.i(TAG, "Purchase not supported")
            PurchaseResponse.RequestStatus.INACTIVE_BASE_SUBSCRIPTION ->
                Log.i(TAG, "Inactive base subscription")
            else -> Log.i(TAG, "Unhandled purchase status: ${response.requestStatus}")
        }
        // Every status is reported. Sku and receipt id are empty when there is no receipt.
        webEngine.sendPaymentResponse(
            response.requestStatus.toString(),
            response.receipt?.sku ?: "",
            response.receipt?.receiptId ?: "",
            amazonUserId
        )
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        Log.i(TAG, "onPurchaseUpdatesResponse: ${response.requestStatus}")
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            rememberUser(response.userData?.userId, response.userData?.marketplace)
            // Canceled receipts are not reported to the web side.
            response.receipts.forEach { receipt ->
                if (!receipt.isCanceled) {
                    Log.i(TAG, "Restored: ${receipt.sku}")
                    webEngine.sendPaymentResponse(
                        "RESTORED",
                        receipt.sku,
                        receipt.receiptId,
                        amazonUserId
                    )
                }
                // Every receipt is fulfilled; canceled ones as UNAVAILABLE.
                PurchasingService.notifyFulfillment(
                    receipt.receiptId,
                    if (receipt.isCanceled) FulfillmentResult.UNAVAILABLE
                    else FulfillmentResult.FULFILLED
                )
            }
            // Each further page arrives in another call here, with the same per-receipt handling.
            // Passing false continues rather than starting over.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false)
            }
        } else {
            Log.i(TAG, "Updates failed: ${response.requestStatus}")
        }
    }

    private var purchaseStartedAt: Long = 0

    /** The Amazon purchase UI has opened (onActivityPaused). */
    private var windowOpened = false

    /**
     * Until this elapsed-realtime timestamp resumes are still treated as
     * returns from a purchase. Set by [consumeReturnFromPurchase].
     */
    private var skipReloadUntil = 0L

    /** Guards the purchase-return state. */
    private val returnLock = Any()

    private fun purchasePending(now: Long): Boolean {
        val started = purchaseStartedAt
        // 0 means no purchase is in progress. A started purchase expires after 600000 ms. Example:
        // started at 5000, it is no longer pending at 605000.
        return started != 0L && now - started < PURCHASE_WINDOW_TIMEOUT_MS
    }

    private fun purchaseAnsweredWithoutWindow() {
        synchronized(returnLock) {
            // Only an answer before the purchase UI opened ends the flow;
            // afterwards the return and the timeout end it.
            if (!windowOpened) purchaseStartedAt = 0
        }
    }

    fun purchaseProduct(sku: String) {
        synchronized(returnLock) {
            // elapsedRealtime is unaffected by wall-clock changes. Resetting windowOpened keeps a
            // UI opening from an earlier purchase from proving this one.
            purchaseStartedAt = SystemClock.elapsedRealtime()
            windowOpened = false
        }
        PurchasingService.purchase(sku)
    }

    fun onActivityPaused() {
        // A pause during a pending purchase means the purchase UI opened.
        synchronized(returnLock) {
            // Outside a pending purchase, pauses are ignored, so ordinary backgrounding never
            // counts as a purchase return.
            if (purchasePending(SystemClock.elapsedRealtime())) windowOpened = true
        }
    }

    /**
     * Called on resume. Returns true when coming back from an opened purchase
     * UI, and for a short grace period afterwards. A proven return clears the
     * pending purchase, so it is reported only once.
     */
    fun consumeReturnFromPurchase(): Boolean = synchronized(returnLock) {
        val now = SystemClock.elapsedRealtime()
        // A return counts only when a pause marked the purchase UI open within the pending window.
        // Clearing the state makes a second resume unproven, and the grace period covers it
        // instead. Example: a proven return at 100000 ms sets skipReloadUntil to 103000, so a
        // resume at 102500 still returns true.
        val proven = windowOpened && purchasePending(now)
        if (proven) {
            purchaseStartedAt = 0
            windowOpened = false
            skipReloadUntil = now + RETURN_GRACE_MS
        }
        proven || now < skipReloadUntil
    }

    fun restorePurchases(reset: Boolean = false) {
        PurchasingService.getPurchaseUpdates(reset)
    }

    fun getUserData() {
        PurchasingService.getUserData()
    }

    /** Last known Amazon user id, or empty if not yet received. */
    fun getUserId(): String = amazonUserId

    /**
     * Query product info for the given Amazon SKUs, passed as a JSON array.
     */
    fun getProducts(skuListJson: String) {
        // Invalid JSON or a failed element read skips the whole request. In that case nothing is
        // queried and nothing is sent to the web side.
        try {
            val array = JSONArray(skuListJson)
            // A set drops duplicate SKUs.
            val skus = mutableSetOf<String>()
            for (i in 0 until array.length()) {
                skus.add(array.getString(i))
            }
            PurchasingService.getProductData(skus)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse Amazon SKU list", e)
        }
    }

    companion object {
        private const val TAG = "AmazonIAP"

        // How long a started purchase counts as pending.
        private const val PURCHASE_WINDOW_TIMEOUT_MS = 10 * 60 * 1000L

        // How long after a purchase return resumes are still treated as
        // returns.
        private const val RETURN_GRACE_MS = 3_000L
    }
}
