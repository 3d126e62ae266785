// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.PurchaseUpdatesResponse. The
// served amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only
// the members the app calls.
package com.amazon.device.iap.model

/**
 * One page of the answer to PurchasingService.getPurchaseUpdates: the user's receipts on this page
 * and whether a further page follows (asked for with getPurchaseUpdates(false)).
 */
class PurchaseUpdatesResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val userData: UserData?,
    val receipts: List<Receipt>,
    private val hasMore: Boolean,
) {
    fun hasMore(): Boolean = hasMore

    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
