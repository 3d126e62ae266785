// Part of the stand-in for the Amazon Appstore SDK (com.amazon.device.iap): the served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. This is
// the Appstore PurchasingService answers from. Until a test signs a user in, there is none and
// every request is answered NOT_SUPPORTED (unpaid); nothing in the app calls it.
package com.amazon.device.iap

import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.util.UUID

/**
 * The Appstore a test sets up: a signed-in user, the app's catalogue and the user's receipts.
 * Once a user is signed in:
 * - getUserData answers SUCCESSFUL with the user;
 * - getProductData answers the catalogue's products asked for, the others as unavailable SKUs;
 * - purchase answers INVALID_SKU for a SKU not in the catalogue, ALREADY_PURCHASED when the user
 *   holds a receipt for it that is not canceled, otherwise SUCCESSFUL with a new receipt (which
 *   the next purchase updates carry); [answerNextPurchaseWith] makes the next purchase answer a
 *   given status instead (PENDING becomes FAILED unless the app enabled pending purchases);
 * - getPurchaseUpdates answers the receipts in pages of [updatesPageSize], from the first with
 *   reset, else from where the last page ended;
 * - notifyFulfillment is recorded ([fulfillments]).
 * State lives as long as the process (a Robolectric sandbox outlives a test): call [reset] after
 * each test.
 */
object LocalAppstore {

    private var user: UserData? = null
    private val catalogue = LinkedHashMap<String, Product>()
    private val receipts = ArrayList<Receipt>()
    private var updatesCursor = 0
    private var nextPurchaseStatus: PurchaseResponse.RequestStatus? = null
    private val fulfilled = LinkedHashMap<String, FulfillmentResult>()

    /** How many receipts one purchase-updates page carries. */
    @get:Synchronized
    @set:Synchronized
    var updatesPageSize = 10

    /** An Appstore is there, with this user signed in. */
    @Synchronized
    fun signIn(userId: String, marketplace: String) {
        user = UserData(userId, marketplace)
    }

    @Synchronized
    fun addProduct(sku: String, title: String, price: String) {
        catalogue[sku] = Product(sku, title, price)
    }

    /** Gives the user a receipt, as an earlier purchase would have. */
    @Synchronized
    fun addReceipt(sku: String, receiptId: String, canceled: Boolean = false) {
        receipts.add(Receipt(receiptId, sku, canceled))
    }

    /** The next purchase is answered with this status (SUCCESSFUL still makes a receipt). */
    @Synchronized
    fun answerNextPurchaseWith(status: PurchaseResponse.RequestStatus) {
        nextPurchaseStatus = status
    }

    /** The fulfilment results the app reported, by receipt id, in the order reported. */
    @Synchronized
    fun fulfillments(): Map<String, FulfillmentResult> = LinkedHashMap(fulfilled)

    /** No Appstore again: no user, catalogue, receipts or fulfilments; the listener is forgotten. */
    @Synchronized
    fun reset() {
        user = null
        catalogue.clear()
        receipts.clear()
        updatesCursor = 0
        nextPurchaseStatus = null
        fulfilled.clear()
        updatesPageSize = 10
        PurchasingService.forget()
    }

    @Synchronized
    internal fun userData(requestId: RequestId): UserDataResponse {
        val user = user
            ?: return UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)
        return UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, user)
    }

    @Synchronized
    internal fun productData(requestId: RequestId, skus: Set<String>): ProductDataResponse {
        if (user == null) {
            return ProductDataResponse(
                requestId, ProductDataResponse.RequestStatus.NOT_SUPPORTED, emptyMap(), emptySet()
            )
        }
        val found = skus.mapNotNull { catalogue[it] }.associateBy { it.sku }
        return ProductDataResponse(
            requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, skus - found.keys
        )
    }

    @Synchronized
    internal fun purchase(requestId: RequestId, sku: String, pendingEnabled: Boolean): PurchaseResponse {
        val user = user
            ?: return PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)
        val chosen = nextPurchaseStatus
        nextPurchaseStatus = null
        val status = when {
            chosen == PurchaseResponse.RequestStatus.PENDING && !pendingEnabled ->
                PurchaseResponse.RequestStatus.FAILED
            chosen != null -> chosen
            sku !in catalogue -> PurchaseResponse.RequestStatus.INVALID_SKU
            receipts.any { it.sku == sku && !it.isCanceled } ->
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED
            else -> PurchaseResponse.RequestStatus.SUCCESSFUL
        }
        val receipt = if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt(UUID.randomUUID().toString(), sku, false).also { receipts.add(it) }
        } else {
            null
        }
        return PurchaseResponse(requestId, status, user, receipt)
    }

    @Synchronized
    internal fun purchaseUpdates(requestId: RequestId, reset: Boolean): PurchaseUpdatesResponse {
        val user = user ?: return PurchaseUpdatesResponse(
            requestId, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, null, emptyList(), false
        )
        if (reset) updatesCursor = 0
        val end = minOf(updatesCursor + updatesPageSize.coerceAtLeast(1), receipts.size)
        val page = receipts.subList(updatesCursor, end).toList()
        updatesCursor = end
        return PurchaseUpdatesResponse(
            requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, page, end < receipts.size
        )
    }

    @Synchronized
    internal fun fulfill(receiptId: String, result: FulfillmentResult) {
        fulfilled[receiptId] = result
    }
}
