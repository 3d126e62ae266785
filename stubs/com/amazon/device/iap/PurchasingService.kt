// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.PurchasingService. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls (enablePendingPurchases), and there is no
// Appstore here. Only the members the app calls. It answers unpaid: with no Appstore every request
// is answered NOT_SUPPORTED; only a test, through LocalAppstore, may set up an Appstore that
// answers otherwise.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.RequestId

/**
 * The app's way to the Appstore. Each request returns its RequestId at once; its response is
 * worked out by [LocalAppstore] when the request is made and goes to the registered listener
 * through the main Looper.
 */
object PurchasingService {

    @Volatile
    private var listener: PurchasingListener? = null

    @Volatile
    private var pendingPurchasesEnabled = false

    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    /** The app takes purchases that wait for an approval (answered PENDING). */
    fun enablePendingPurchases() {
        pendingPurchasesEnabled = true
    }

    fun getUserData(): RequestId {
        val requestId = RequestId()
        val response = LocalAppstore.userData(requestId)
        deliver { it.onUserDataResponse(response) }
        return requestId
    }

    fun getProductData(skus: Set<String>): RequestId {
        val requestId = RequestId()
        val response = LocalAppstore.productData(requestId, skus)
        deliver { it.onProductDataResponse(response) }
        return requestId
    }

    fun purchase(sku: String): RequestId {
        val requestId = RequestId()
        val response = LocalAppstore.purchase(requestId, sku, pendingPurchasesEnabled)
        deliver { it.onPurchaseResponse(response) }
        return requestId
    }

    /** Receipts page by page: reset starts from the first receipt, otherwise from the last page. */
    fun getPurchaseUpdates(reset: Boolean): RequestId {
        val requestId = RequestId()
        val response = LocalAppstore.purchaseUpdates(requestId, reset)
        deliver { it.onPurchaseUpdatesResponse(response) }
        return requestId
    }

    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) {
        LocalAppstore.fulfill(receiptId, fulfillmentResult)
    }

    /** Forgets the listener and the pending-purchase opt-in (LocalAppstore.reset). */
    internal fun forget() {
        listener = null
        pendingPurchasesEnabled = false
    }

    /** Hands the response to the listener registered when it is delivered, if any. */
    private fun deliver(answer: (PurchasingListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener?.let(answer) }
    }
}
