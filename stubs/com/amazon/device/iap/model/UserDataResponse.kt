// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.model.UserDataResponse. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap.model

/** The answer to PurchasingService.getUserData; [userData] is null unless SUCCESSFUL. */
class UserDataResponse(
    val requestId: RequestId,
    val requestStatus: RequestStatus,
    val userData: UserData?,
) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
