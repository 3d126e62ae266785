// Stand-in for the Amazon Appstore SDK's com.amazon.device.iap.PurchasingListener. The served
// amazon-appstore-sdk 3.0.3 lacks members the app calls, and there is no Appstore here. Only the
// members the app calls.
package com.amazon.device.iap

import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

/** Hears PurchasingService's answers, on the main thread. */
interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}
