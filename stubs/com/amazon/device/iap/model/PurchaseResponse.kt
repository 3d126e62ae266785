// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.PurchaseResponse. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls (RequestStatus.PENDING and
// INACTIVE_BASE_SUBSCRIPTION), and there is no Appstore here. Only the members the app calls.
package com.amazon.device.iap.model

/**
 * The answer to PurchasingService.purchase. [receipt] is the new purchase's receipt when
 * SUCCESSFUL, otherwise null; [userData] is null when the Appstore is not there.
 */
class PurchaseResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val userData: UserData?,
    val receipt: Receipt?,
) {
    enum class RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,

        /** Waiting for an approval; only for an app that called enablePendingPurchases. */
        PENDING,
        NOT_SUPPORTED,

        /** A subscription add-on bought while its base subscription is not active. */
        INACTIVE_BASE_SUBSCRIPTION,
    }
}
